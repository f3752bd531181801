/*
 * Lists the app's chat_media directory, keys each file's absolute path by its name prefix, and
 * merges the result into the UI state. Only the state write switches dispatcher; the listing runs
 * on the caller's.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Восстанавливает пути медиа (`cachedMediaPaths`, `inlineImagePreviewPaths`) из файлов в `chat_media/`
 * по префиксу имени до первого `_`. Состояние обновляется одним пакетом в `Dispatchers.Main.immediate`,
 * а не на каждом файле.
 */
internal suspend fun BaseChatDetailViewModel.rehydrateMediaPathsFromDiskBlock(ctx: Context) {
    val dir = File(ctx.filesDir, "chat_media")
    val exists = dir.exists()
    val children = if (exists) dir.listFiles() else null
    val childCount = children?.size ?: -1
    logBase(
        "iNow",
        "event=chat_media_disk_rehydrate_entry dir=${dir.absolutePath} exists=$exists file_count=$childCount",
    )
    // Covers a missing directory, a failed listing returning null, and an empty one.
    if (children.isNullOrEmpty()) return
    val map = HashMap<String, String>(children.size)
    for (f in children) {
        val n = f.name
        val us = n.indexOf('_')
        // Skips names without an underscore and names starting with one, where the prefix would be
        // empty.
        if (us <= 0) continue
        // Files sharing a prefix collide, and the later one in listing order wins; abc_1.jpg and
        // abc_2.jpg both key on abc.
        map[n.substring(0, us)] = f.absolutePath
    }
    if (map.isEmpty()) {
        logBase(
            "iNow",
            "event=chat_media_disk_rehydrate_skip reason=no_parsable_filenames file_count=$childCount",
        )
        return
    }
    withContext(Dispatchers.Main.immediate) {
        val prev = _uiState.value
        // Disk entries sit on the right of +, so they overwrite existing paths with the same key.
        _uiState.value = prev.copy(
            inlineImagePreviewPaths = prev.inlineImagePreviewPaths + map,
            cachedMediaPaths = prev.cachedMediaPaths + map,
        )
        // Logs at most three keys, each cut to eight characters.
        val sample = map.keys.take(3).joinToString(",") { it.take(8) }
        logBase("iNow", "event=chat_media_disk_rehydrate count=${map.size} sample=$sample")
    }
}
