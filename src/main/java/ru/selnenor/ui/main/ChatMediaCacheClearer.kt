/*
 * Clears the chat media cache via the application context, then increments a shared refresh key
 * that drives reloading of storage sizes.
 */
package ru.selnenor.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.selnenor.chat.core.media.clearChatMediaCache

internal class ChatMediaCacheClearer(
    private val context: Context,
    private val storageRefreshKey: MutableState<Int>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure is swallowed, so the key is bumped whether or not clearing succeeded.
        runCatching { clearChatMediaCache(context.applicationContext) }
        // Bumping the key makes the storage sizes reload.
        storageRefreshKey.value = storageRefreshKey.value + 1
    }
}
