package ru.selnenor.data.media

import android.content.Context

import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.source.MediaSource

import dagger.hilt.android.EntryPointAccessors

/**
 * Settings for the process-wide ExoPlayer video cache: an LRU-evicted
 * [androidx.media3.datasource.cache.SimpleCache] of 200 MB in
 * `cacheDir/exo_video_cache`.
 */
internal const val VIDEO_CACHE_DIR = "exo_video_cache"
/**
 * 200 × 1024 × 1024 = 209,715,200 bytes.
 */
internal const val VIDEO_CACHE_BYTES: Long = 200L * 1024L * 1024L // 200 MB

/**
 * This matches "/chat/messages/abc/media" and ".../abc/media-thumb", but not deeper paths.
 */
private val MESSAGE_MEDIA_PATH = Regex("^/chat/messages/[^/]+/media(-thumb)?$")

/**
 * Message-media URLs are keyed by their path alone, so query parameters
 * don't split the cache. Other URLs use the spec key or the full URI.
 */
internal val messageMediaCacheKeyFactory = CacheKeyFactory { spec ->
    val path = spec.uri.path
    if (path != null && MESSAGE_MEDIA_PATH.matches(path)) {
        // Host, scheme and query are all ignored here, so the same path from any URL shares one
        // cache entry.
        path
    } else {
        spec.key ?: spec.uri.toString()
    }
}

/**
 * Helper extension so callers don't have to know about the EntryPoint API.
 */
fun Context.videoMediaSourceFactory(): MediaSource.Factory =
    EntryPointAccessors
        .fromApplication(applicationContext, VideoMediaSourceEntryPoint::class.java)
        .mediaSourceFactory()
