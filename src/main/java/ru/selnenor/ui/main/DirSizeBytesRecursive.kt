package ru.selnenor.ui.main

import java.io.File

/**
 * Total size in bytes of the regular files under [dir], walking every sub-folder. A missing
 * folder gives 0; files that cannot be read count as 0.
 */
internal fun dirSizeBytesRecursive(dir: File): Long {
    if (!dir.exists()) return 0L
    return dir.walkTopDown()
        .filter { it.isFile }
        .sumOf { file -> runCatching { file.length() }.getOrDefault(0L) }
}
