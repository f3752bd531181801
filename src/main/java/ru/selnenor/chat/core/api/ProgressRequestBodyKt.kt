@file:JvmName("ProgressRequestBodyKt")

package ru.selnenor.chat.core.api

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Сборка [ProgressRequestBody] из файла с потоковой загрузкой.
 * Использует [asRequestBody] под капотом — чтение ленивое, без буферизации в память.
 */
fun File.asProgressRequestBody(
    contentType: MediaType?,
    onProgress: (percent: Int, bytesWritten: Long, totalBytes: Long) -> Unit,
): RequestBody {
    // The file is read lazily when the body is written, and its size becomes contentLength.
    val base = this@asProgressRequestBody.asRequestBody(contentType)
    return ProgressRequestBody(base, onProgress)
}
