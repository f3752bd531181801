/*
 * Supplies a MediaReceiptSender to Dagger by handing a ChatCoreRuntime to
 * MediaDownloadModule.provideMediaReceiptSender. The runtime comes from the stored Provider when
 * get() runs, while the static provide method serves callers that pass the runtime themselves.
 */
package ru.selnenor.data.media;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.media.MediaReceiptSender;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class MediaDownloadModule_ProvideMediaReceiptSenderFactory implements Factory<MediaReceiptSender> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public MediaDownloadModule_ProvideMediaReceiptSenderFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public MediaReceiptSender get() {
    // Each call asks the module again, so the factory itself never reuses a sender between calls.
    return provideMediaReceiptSender(runtimeProvider.get());
  }

  public static MediaDownloadModule_ProvideMediaReceiptSenderFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new MediaDownloadModule_ProvideMediaReceiptSenderFactory(runtimeProvider);
  }

  public static MediaReceiptSender provideMediaReceiptSender(ChatCoreRuntime runtime) {
    // A null from the module method ends in a NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(MediaDownloadModule.INSTANCE.provideMediaReceiptSender(runtime));
  }
}
