/*
 * Dagger factory for the media3 MediaSource.Factory used to play video. It gathers four
 * dependencies, an Android Context, the SimpleCache, a TokenProvider and the MediaDownloadManager,
 * each from its own Provider, and passes them to VideoCacheModule.provideVideoMediaSourceFactory.
 * The module result is null-checked before it is returned.
 */
package ru.selnenor.data.media;

import android.content.Context;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.MediaSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.auth.TokenProvider;
import ru.selnenor.chat.core.media.MediaDownloadManager;

public final class VideoCacheModule_ProvideVideoMediaSourceFactoryFactory implements Factory<MediaSource.Factory> {
  private final Provider<Context> contextProvider;

  private final Provider<SimpleCache> cacheProvider;

  /**
   * Despite its name this field is a Provider of TokenProvider; calling get() on it yields the
   * TokenProvider passed on to the module.
   */
  private final Provider<TokenProvider> tokenProvider;

  private final Provider<MediaDownloadManager> mediaDownloadManagerProvider;

  public VideoCacheModule_ProvideVideoMediaSourceFactoryFactory(Provider<Context> contextProvider,
      Provider<SimpleCache> cacheProvider, Provider<TokenProvider> tokenProvider,
      Provider<MediaDownloadManager> mediaDownloadManagerProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.tokenProvider = tokenProvider;
    this.mediaDownloadManagerProvider = mediaDownloadManagerProvider;
  }

  @Override
  public MediaSource.Factory get() {
    // All four dependencies are resolved on every call, in the order context, cache, token
    // provider, download manager, before the module method runs.
    return provideVideoMediaSourceFactory(contextProvider.get(), cacheProvider.get(), tokenProvider.get(), mediaDownloadManagerProvider.get());
  }

  public static VideoCacheModule_ProvideVideoMediaSourceFactoryFactory create(
      Provider<Context> contextProvider, Provider<SimpleCache> cacheProvider,
      Provider<TokenProvider> tokenProvider,
      Provider<MediaDownloadManager> mediaDownloadManagerProvider) {
    // The argument order must match the constructor's, since three of the four Providers differ
    // only by their type argument.
    return new VideoCacheModule_ProvideVideoMediaSourceFactoryFactory(contextProvider, cacheProvider, tokenProvider, mediaDownloadManagerProvider);
  }

  public static MediaSource.Factory provideVideoMediaSourceFactory(Context context,
      SimpleCache cache, TokenProvider tokenProvider, MediaDownloadManager mediaDownloadManager) {
    // Fails with a NullPointerException instead of returning null when the module yields no
    // factory.
    return Preconditions.checkNotNullFromProvides(VideoCacheModule.INSTANCE.provideVideoMediaSourceFactory(context, cache, tokenProvider, mediaDownloadManager));
  }
}
