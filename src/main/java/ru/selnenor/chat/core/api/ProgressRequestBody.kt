package ru.selnenor.chat.core.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Обёртка для RequestBody, которая делегирует запись в базовый [delegate], но оборачивает
 * исходящий BufferedSink в [CountingSink], который считает байты и отдаёт процент в [onProgress].
 *
 * Используется для реального прогресса upload-а через OkHttp/Retrofit (multipart с [MultipartBody.Part]).
 */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (percent: Int, bytesWritten: Long, totalBytes: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()
    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val countingSink = CountingSink(sink, total, onProgress)
        // A separate buffer over the counting sink lets the delegate write in any chunk size while
        // progress is counted as buffered segments go out.
        val bufferedCounting = countingSink.buffer()
        delegate.writeTo(bufferedCounting)
        // Without this flush the buffered tail never reaches the network sink and progress stops
        // short of 100%.
        bufferedCounting.flush()
    }

    /**
     * Forwarding sink, который считает записанные байты и вызывает onProgress
     * с шагом в 1%.
     */
    private class CountingSink(
        delegate: Sink,
        private val total: Long,
        private val onProgress: (percent: Int, bytesWritten: Long, totalBytes: Long) -> Unit,
    ) : ForwardingSink(delegate) {
        private var written = 0L
        private var lastPercent = -1

        override fun write(source: Buffer, byteCount: Long) {
            // Bytes are counted only after the forward succeeds, so a write that throws is not
            // reported.
            super.write(source, byteCount)
            written += byteCount
            if (total > 0) {
                // Example: 512 of 2048 bytes gives 25. An unknown (-1) or zero length skips
                // reporting entirely.
                val percent = ((written * 100) / total).toInt().coerceIn(0, 100)
                if (percent != lastPercent) {
                    lastPercent = percent
                    onProgress(percent, written, total)
                }
            }
        }
    }
}
