/*
 * Empties the image loader's memory and disk caches, then increments a shared refresh key so
 * storage sizes are reloaded afterward.
 */
package ru.selnenor.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import coil.Coil
import kotlinx.coroutines.CoroutineScope

internal class ImageCacheClearer(
    private val context: Context,
    private val storageRefreshKey: MutableState<Int>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            val loader = Coil.imageLoader(context.applicationContext)
            // Both caches are nullable, so a loader without one skips it, and any exception is
            // swallowed so the key still changes.
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
        // Bumping the key makes the storage sizes reload.
        storageRefreshKey.value = storageRefreshKey.value + 1
    }
}
