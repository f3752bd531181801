/*
 * Fills the simpleCache field of a MediaStreamingTestActivity. injectMembers fetches a SimpleCache
 * from the provider and hands it to injectSimpleCache, which assigns the field directly.
 */
package ru.selnenor.debug;

import androidx.media3.datasource.cache.SimpleCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaStreamingTestActivity_MembersInjector implements MembersInjector<MediaStreamingTestActivity> {
  private final Provider<SimpleCache> simpleCacheProvider;

  public MediaStreamingTestActivity_MembersInjector(Provider<SimpleCache> simpleCacheProvider) {
    this.simpleCacheProvider = simpleCacheProvider;
  }

  public static MembersInjector<MediaStreamingTestActivity> create(
      Provider<SimpleCache> simpleCacheProvider) {
    return new MediaStreamingTestActivity_MembersInjector(simpleCacheProvider);
  }

  @Override
  public void injectMembers(MediaStreamingTestActivity instance) {
    injectSimpleCache(instance, simpleCacheProvider.get());
  }

  public static void injectSimpleCache(MediaStreamingTestActivity instance,
      SimpleCache simpleCache) {
    // This writes the field directly, so simpleCache must not be private in the activity. Each
    // injectMembers call fetches a cache again and overwrites the field.
    instance.simpleCache = simpleCache;
  }
}
