package ru.selnenor.data.media

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import kotlin.math.min

import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaDownloadOp

/**
 * ExoPlayer `DataSource` that reads chat-media bytes that are being
 * downloaded *right now*. Topology:
 *
 *   open(spec)  → look up [MediaDownloadManager.get] → wait for [MediaDownloadOp.partialFile]
 *   read(buf)   → block on the op's read lock until enough bytes arrived
 *   switch      → when [MediaDownloadOp.isComplete] flips TRUE, subsequent opens grab
 *                 the [MediaDownloadOp.finalFile] directly.
 *
 * This data source serves media URIs with the `selnenor-media://...` scheme.
 *
 * Threading model:
 *   - `read()` may block on the calling thread until the download has
 *     persisted more bytes.
 */
internal class StreamingMediaDataSource(
    private val downloadManager: MediaDownloadManager,
) : BaseDataSource(/* isNetwork = */ true) {

    private var dataSpec: DataSpec? = null
    private var currentOp: MediaDownloadOp? = null
    private var raf: RandomAccessFile? = null
    private var bytesRemaining: Long = 0
    private var openPosition: Long = 0
    private var opened: Boolean = false

    override fun getUri(): Uri? = dataSpec?.uri

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)

        // uri shape: selnenor-media://<messageId>
        val messageId = (dataSpec.uri.host ?: dataSpec.uri.lastPathSegment)
            ?: throw IOException(
                "StreamingMediaDataSource: missing messageId in uri=${dataSpec.uri}",
            )

        // A missing op fails the open immediately, with no waiting.
        val op = downloadManager.get(messageId)
            ?: throw IOException(
                "StreamingMediaDataSource: no Op for messageId=$messageId — caller must acquire() before opening",
            )
        currentOp = op

        // Resolve which file we read from: once the download is complete
        // and finalFile exists we read it; otherwise we read partialFile
        // and let waitForBytesAt() gate the read cursor.
        val backingFile: File = if (op.isComplete.get() && op.finalFile.exists()) {
            op.finalFile
        } else {
            op.partialFile
        }
        if (!backingFile.exists()) {
            // Wait briefly for the file to appear. If it's still missing
            // after ~5 s, fail the open with an IOException.
            val deadline = System.currentTimeMillis() + OPEN_PARTIAL_WAIT_MS
            while (!backingFile.exists() && System.currentTimeMillis() < deadline) {
                if (op.isCancelled.get()) throw IOException("download cancelled before bytes")
                // Kotlin's Any has no wait(), hence the cast. The loop wakes on notify or after
                // 200 ms, so cancellation is noticed within about 200 ms.
                synchronized(op.readLock) { (op.readLock as java.lang.Object).wait(200) }
            }
            if (!backingFile.exists()) {
                throw IOException(
                    "StreamingMediaDataSource: partial file did not appear within " +
                        "5 s msg=$messageId",
                )
            }
        }

        raf = RandomAccessFile(backingFile, "r")
        if (dataSpec.position > 0) raf!!.seek(dataSpec.position)
        openPosition = dataSpec.position
        // With no explicit length, the end is estimated as totalBytes, then downloadedBytes, then
        // the file length; while totalBytes is unknown and the download runs, the length stays
        // unset. Example: totalBytes 10,000 and position 4,000 give 6,000.
        val totalRequested = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else if (op.totalBytes <= 0 && !op.isComplete.get()) {
            C.LENGTH_UNSET.toLong()
        } else {
            (op.totalBytes.takeIf { it > 0 }
                ?: op.downloadedBytes.get().takeIf { it > 0 }
                ?: backingFile.length()) - openPosition
        }
        // A position past the estimated end gives 0, so the first read returns END_OF_INPUT.
        bytesRemaining = if (totalRequested == C.LENGTH_UNSET.toLong()) {
            totalRequested
        } else {
            totalRequested.coerceAtLeast(0)
        }
        opened = true

        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        val op = currentOp ?: throw IOException("StreamingMediaDataSource.read: not opened")

        // Block until the download has persisted at least one more byte past
        // the current open position. Returns the current persisted offset,
        // or a negative sentinel if the op errored / was cancelled, which is
        // surfaced as an IOException here.
        val awaited = waitForBytesAt(op, openPosition + 1)
        if (awaited < 0) {
            throw IOException("download interrupted msg_id=${op.messageId}")
        }
        // Read only up to the bytes the worker has persisted.
        val persistedEnd = awaited - openPosition
        val readable = min(
            length.toLong(),
            if (bytesRemaining == C.LENGTH_UNSET.toLong()) persistedEnd else min(bytesRemaining, persistedEnd),
        ).toInt()
        // nothing persisted past cursor yet, or the completed download ends here
        if (readable <= 0) return if (op.isComplete.get()) C.RESULT_END_OF_INPUT else 0

        val n = raf!!.read(buffer, offset, readable)
        if (n > 0) {
            openPosition += n
            if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= n
            bytesTransferred(n)
        }
        return n
    }

    /**
     * Waits on the op's read lock until at least [requiredOffset] bytes are
     * downloaded or the download completes. Returns the downloaded byte
     * count, or -1 if the download was cancelled or failed.
     */
    private fun waitForBytesAt(op: MediaDownloadOp, requiredOffset: Long): Long {
        // Bytes already persisted are returned before cancel or error is checked, so data on disk
        // is still served.
        synchronized(op.readLock) {
            while (true) {
                val downloaded = op.downloadedBytes.get()
                if (downloaded >= requiredOffset) return downloaded
                // A completed download returns its final count even when that count is below
                // requiredOffset.
                if (op.isComplete.get()) return op.downloadedBytes.get()
                if (op.isCancelled.get() || op.errorMessage.get() != null) return -1L
                (op.readLock as java.lang.Object).wait(POLL_TIMEOUT_MS)
            }
        }
    }

    override fun close() {
        // Only an opened source is torn down, so transferEnded always pairs with transferStarted
        // and a second close does nothing.
        if (!opened) return
        runCatching { raf?.close() }
        raf = null
        currentOp = null
        opened = false
        transferEnded()
    }

    /**
     * Simple DataSource.Factory — one new [StreamingMediaDataSource] per
     * [createDataSource] call.
     */
    class Factory(
        private val downloadManager: MediaDownloadManager,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            StreamingMediaDataSource(downloadManager)
    }

    companion object {
        const val SCHEME = "selnenor-media"

        /** URI we hand to ExoPlayer in lieu of the final local path. */
        fun uriForMessage(messageId: String): Uri =
            Uri.parse("$SCHEME://$messageId")

        private const val POLL_TIMEOUT_MS = 30_000L
        private const val OPEN_PARTIAL_WAIT_MS = 5_000L
    }
}
