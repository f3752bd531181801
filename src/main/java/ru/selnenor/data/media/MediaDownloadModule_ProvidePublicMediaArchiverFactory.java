/*
 * Dagger factory for the MediaArchiver that MediaDownloadModule.providePublicMediaArchiver builds
 * from a ChatCoreRuntime. get() resolves the runtime through its Provider and forwards it to the
 * static method, which also works alone when a runtime is at hand.
 */
package ru.selnenor.data.media;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.media.MediaArchiver;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class MediaDownloadModule_ProvidePublicMediaArchiverFactory implements Factory<MediaArchiver> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public MediaDownloadModule_ProvidePublicMediaArchiverFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public MediaArchiver get() {
    // No archiver is cached here; every get() runs the module method with a freshly resolved
    // runtime.
    return providePublicMediaArchiver(runtimeProvider.get());
  }

  public static MediaDownloadModule_ProvidePublicMediaArchiverFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new MediaDownloadModule_ProvidePublicMediaArchiverFactory(runtimeProvider);
  }

  public static MediaArchiver providePublicMediaArchiver(ChatCoreRuntime runtime) {
    // The module result must be non-null, or checkNotNullFromProvides throws a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(MediaDownloadModule.INSTANCE.providePublicMediaArchiver(runtime));
  }
}
