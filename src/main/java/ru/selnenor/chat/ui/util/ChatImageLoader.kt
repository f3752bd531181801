/*
 * Builds the Coil image loader for chat media. Network requests go through the supplied OkHttp
 * client. Decoded bitmaps are cached in memory and downloads are cached on disk. String data is
 * keyed by StableMediaUrlKeyer. The decoder chosen depends on the device API level.
 */
package ru.selnenor.chat.ui.util

import android.content.Context
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import okhttp3.OkHttpClient

/**
 * Coil ImageLoader: переданный OkHttp, memory 25%, disk 500 МБ, ключи через [StableMediaUrlKeyer].
 */
fun buildChatImageLoader(
    context: Context,
    okHttpClient: OkHttpClient,
): ImageLoader {
    val builder = ImageLoader.Builder(context)
        .okHttpClient(okHttpClient)
        .memoryCache {
            MemoryCache.Builder(context)
                // 25% доступной приложению памяти под decoded bitmap cache.
                .maxSizePercent(0.25)
                .build()
        }
        .diskCache {
            // The disk cache sits under the app cache directory, so the system may clear it when
            // storage runs low.
            DiskCache.Builder()
                .directory(context.cacheDir.resolve("coil_image_cache"))
                // 500 МБ.
                .maxSizeBytes(500L * 1024 * 1024)
                .build()
        }
        .crossfade(true)
        .crossfade(200)
        // Кэшируем независимо от Cache-Control в ответах сервера.
        .respectCacheHeaders(false)

    val components = ComponentRegistry.Builder()
    components.add(StableMediaUrlKeyer(), String::class.java)
    // API 28 and newer decode animations with the platform ImageDecoder, and older devices use
    // Coil's GIF decoder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        components.add(ImageDecoderDecoder.Factory())
    } else {
        components.add(GifDecoder.Factory())
    }
    builder.components(components.build())
    return builder.build()
}
