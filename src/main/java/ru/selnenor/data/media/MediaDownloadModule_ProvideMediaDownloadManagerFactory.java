/*
 * Dagger factory that turns a ChatCoreRuntime into a MediaDownloadManager by delegating to
 * provideMediaDownloadManager on the MediaDownloadModule singleton. get() pulls the runtime from
 * its Provider and calls the static provide method, which callers that already hold a runtime can
 * also use directly.
 */
package ru.selnenor.data.media;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.media.MediaDownloadManager;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class MediaDownloadModule_ProvideMediaDownloadManagerFactory implements Factory<MediaDownloadManager> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public MediaDownloadModule_ProvideMediaDownloadManagerFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public MediaDownloadManager get() {
    // The runtime is resolved anew on every call, and the factory keeps no manager of its own.
    return provideMediaDownloadManager(runtimeProvider.get());
  }

  public static MediaDownloadModule_ProvideMediaDownloadManagerFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new MediaDownloadModule_ProvideMediaDownloadManagerFactory(runtimeProvider);
  }

  public static MediaDownloadManager provideMediaDownloadManager(ChatCoreRuntime runtime) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null manager never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(MediaDownloadModule.INSTANCE.provideMediaDownloadManager(runtime));
  }
}
