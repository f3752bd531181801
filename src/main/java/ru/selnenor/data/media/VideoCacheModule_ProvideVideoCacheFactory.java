/*
 * Dagger factory supplying the media3 SimpleCache used for video, built by
 * VideoCacheModule.provideVideoCache from an Android Context taken from a Provider.
 */
package ru.selnenor.data.media;

import android.content.Context;

import androidx.media3.datasource.cache.SimpleCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VideoCacheModule_ProvideVideoCacheFactory implements Factory<SimpleCache> {
  private final Provider<Context> contextProvider;

  public VideoCacheModule_ProvideVideoCacheFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SimpleCache get() {
    // The factory holds no cache instance itself, so each call returns whatever the module method
    // yields for the current Context.
    return provideVideoCache(contextProvider.get());
  }

  public static VideoCacheModule_ProvideVideoCacheFactory create(
      Provider<Context> contextProvider) {
    return new VideoCacheModule_ProvideVideoCacheFactory(contextProvider);
  }

  public static SimpleCache provideVideoCache(Context context) {
    // Throws NullPointerException rather than returning null if the module gives no cache.
    return Preconditions.checkNotNullFromProvides(VideoCacheModule.INSTANCE.provideVideoCache(context));
  }
}
