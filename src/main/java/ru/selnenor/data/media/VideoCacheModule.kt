package ru.selnenor.data.media

import android.content.Context

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.io.File

import javax.inject.Singleton

import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.core.media.MediaDownloadManager

/**
 * Hilt module that wires ExoPlayer's [CacheDataSource] for protected chat
 * video media.
 *
 * The cache is shared process-wide ([Singleton]), so bytes downloaded by
 * one viewer can be played from disk by the next.
 *
 * The factory wraps the cache around an auth-aware HTTP upstream so chat
 * media URLs still work with the Bearer token.
 */
@Module
@InstallIn(SingletonComponent::class)
internal object VideoCacheModule {

    @Provides
    @Singleton
    fun provideVideoCache(@ApplicationContext context: Context): SimpleCache {
        // The directory is created before SimpleCache opens it.
        val dir = File(context.cacheDir, VIDEO_CACHE_DIR).apply { mkdirs() }
        val databaseProvider = StandaloneDatabaseProvider(context)
        // Once the cache exceeds 200 MB, the least recently used spans are removed first.
        val evictor = LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_BYTES)
        // SimpleCache is a process-wide singleton by ExoPlayer contract —
        // never instantiate twice for the same dir.
        return SimpleCache(dir, evictor, databaseProvider)
    }

    @Provides
    @Singleton
    fun provideVideoMediaSourceFactory(
        @ApplicationContext context: Context,
        cache: SimpleCache,
        tokenProvider: TokenProvider,
        mediaDownloadManager: MediaDownloadManager,
    ): MediaSource.Factory {
        // DefaultDataSource reads file and content URIs locally and sends only HTTP(S) through
        // this auth-aware factory.
        val authAwareHttp = AuthAwareHttpDataSourceFactory(tokenProvider)
        // Upstream (network + cache miss).
        val upstream = DefaultDataSource.Factory(context, authAwareHttp)

        // Regular cache-backed source for normal local / HTTP playback.
        val regularFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setCacheKeyFactory(messageMediaCacheKeyFactory)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // Streaming source wired to MediaDownloadManager — serves
        // `selnenor-media://<messageId>` URIs.
        val streamingFactory = StreamingMediaDataSource.Factory(mediaDownloadManager)

        // Composite factory — inspect the URI scheme at open() time and
        // delegate, so a single ProgressiveMediaSource serves both
        // playback modes.
        val composite = DataSource.Factory {
            // Both delegates are built every time, because the scheme is only known when open() is
            // called.
            val streaming = streamingFactory.createDataSource()
            val regular = regularFactory.createDataSource()
            SelnenorRoutingDataSource(streaming = streaming, http = regular)
        }

        // The loader checks whether to keep loading after every 32,768 bytes read.
        return ProgressiveMediaSource.Factory(composite)
            .setContinueLoadingCheckIntervalBytes(32 * 1024)
    }
}
