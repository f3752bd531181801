/*
 * Measures three caches (chat media, image and video) and publishes each size in bytes to its own
 * state for display. The image and video figures come from fixed directories under the app cache
 * dir.
 */
package ru.selnenor.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import ru.selnenor.chat.core.media.chatMediaCacheSizeBytes

internal class SettingsDataCacheSizeLoader(
    private val context: Context,
    private val chatMediaBytes: MutableState<Long>,
    private val imageCacheBytes: MutableState<Long>,
    private val videoCacheBytes: MutableState<Long>,
) {
    // A size that cannot be read is shown as zero.
    suspend operator fun invoke(scope: CoroutineScope) {
        val applicationContext = context.applicationContext
        val chatMedia = runCatching { chatMediaCacheSizeBytes(applicationContext) }.getOrDefault(0L)
        // Each state is set right after its own measurement, so a failure in one leaves the others
        // unaffected, and observers may see new and old values together until all three are
        // written.
        chatMediaBytes.value = chatMedia
        val images =
            runCatching {
                dirSizeBytesRecursive(File(applicationContext.cacheDir, "coil_image_cache"))
            }.getOrDefault(0L)
        imageCacheBytes.value = images
        val video =
            runCatching {
                dirSizeBytesRecursive(File(applicationContext.cacheDir, "exo_video_cache"))
            }.getOrDefault(0L)
        videoCacheBytes.value = video
    }
}
