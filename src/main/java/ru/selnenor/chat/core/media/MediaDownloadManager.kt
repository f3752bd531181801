package ru.selnenor.chat.core.media

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * Downloads chat media into the app's media folder [baseDir] (`files/chat_media`), one
 * [MediaDownloadOp] per message, so a video can play while it is still arriving.
 *
 * Layout: a download writes `baseDir/partial/<messageId>_<name>.partial` and, once complete,
 * moves it to `baseDir/<messageId>_<name>`; that is the path findCachedChatMedia and the cache
 * sweep read. Progress is published on the op (downloaded bytes, progress 0..1) and every write
 * wakes readers waiting on its read lock. A finished download sends its receipt through
 * [receiptSender] and, for images and videos, keeps a public copy through [archiver].
 *
 * Without Premium ([isPremiumProvider]) all downloads share one [DownloadThrottle]; when it makes
 * a download wait longer than [DownloadThrottle.NOTICE_WAIT_THRESHOLD_MS],
 * [onThrottledMediaAttempt] runs once for that download.
 *
 * Re-upload: [requestReupload] asks the server (`POST chat/messages/{id}/reupload-request`) to
 * get a lost file sent again by a device that has it; [performReupload] is this device answering
 * such a request (`PUT chat/messages/{id}/media`, multipart `file`) from its local or archived
 * copy, read through [openInput] for content URIs.
 */
class MediaDownloadManager(
    private val baseDir: File,
    private val client: OkHttpClient,
    private val tokenProvider: TokenProvider,
    private val baseUrlProvider: () -> String,
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
    private val archiver: MediaArchiver = MediaArchiver.Noop,
    private val receiptSender: MediaReceiptSender = MediaReceiptSender.Noop,
    private val isPremiumProvider: () -> Boolean = { false },
    private val onThrottledMediaAttempt: () -> Unit = {},
    private val openInput: (String) -> InputStream? = { null },
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()
    private val ops = ConcurrentHashMap<String, MediaDownloadOp>()
    private val reuploadRequested = ConcurrentHashMap.newKeySet<String>()
    private val freeThrottle = DownloadThrottle(DownloadThrottle.FREE_BYTES_PER_SEC, DownloadThrottle.FREE_BURST_BYTES)
    private val partialDir: File get() = File(baseDir, PARTIAL_DIR)

    private val _activeOpIds = MutableStateFlow<Set<String>>(emptySet())

    /** Ids of the messages whose download is running now. */
    val activeOpIds: StateFlow<Set<String>> = _activeOpIds.asStateFlow()

    /**
     * Starts (or joins) the download of message [messageId] from [mediaUrl] (absolute, or relative
     * to the chat base URL) and returns its op at once. A running op is returned as it is; a
     * finished file on disk gives a complete op without a request; a failed or cancelled op is
     * replaced by a new download. [mediaFileSize] is the size the message announced, used until
     * the response tells the real one; [mediaType] picks the kind ("image", "video", "voice",
     * anything else "file").
     */
    fun acquire(
        messageId: String,
        mediaUrl: String,
        mediaFileName: String?,
        mediaFileSize: Long,
        mediaMimeType: String?,
        mediaType: String,
    ): MediaDownloadOp {
        synchronized(lock) {
            ops[messageId]?.let { existing ->
                if (!existing.isCancelled.get() && existing.errorMessage.get() == null) return existing
            }
            val kind = kindOf(mediaType)
            val name = fileNameFor(messageId, mediaFileName, mediaMimeType, kind)
            val finalFile = existingFinal(messageId) ?: File(baseDir, name)
            val op = MediaDownloadOp(
                messageId = messageId,
                mediaUrl = mediaUrl,
                fileName = mediaFileName,
                mimeType = mediaMimeType,
                mediaKind = kind,
                partialFile = File(partialDir, "$name.partial"),
                finalFile = finalFile,
                totalBytes = mediaFileSize.coerceAtLeast(0L),
            )
            ops[messageId] = op
            if (finalFile.isFile && finalFile.length() > 0L) {
                op.downloadedBytes.set(finalFile.length())
                op.progress.value = 1f
                op.isComplete.set(true)
                logger.i(TAG, "event=media_download_cached msg_id=${messageId.take(8)} bytes=${finalFile.length()}")
                return op
            }
            _activeOpIds.update { it + messageId }
            op.job = scope.launch { download(op) }
            logger.i(TAG, "event=media_download_start msg_id=${messageId.take(8)} kind=$kind announced_bytes=$mediaFileSize")
            return op
        }
    }

    /** The op of message [messageId], running or finished, or null when none was acquired. */
    fun get(messageId: String): MediaDownloadOp? = ops[messageId]

    /**
     * Cancels the download of [messageId]: the job stops, the partial file is deleted, waiting
     * readers wake up and see the op cancelled. A finished download is left alone.
     */
    fun cancel(messageId: String) {
        val op = synchronized(lock) {
            val current = ops[messageId] ?: return
            if (current.isComplete.get()) return
            ops.remove(messageId)
            current
        }
        op.isCancelled.set(true)
        op.job?.cancel()
        op.partialFile.delete()
        wakeReaders(op)
        _activeOpIds.update { it - messageId }
        logger.i(TAG, "event=media_download_cancelled msg_id=${messageId.take(8)} bytes=${op.downloadedBytes.get()}")
    }

    /**
     * A URI of a local copy of [messageId]'s medium of [kind]: the archived public copy first, then
     * the downloaded file (`file://`); null when neither exists.
     */
    fun getLocalContentUri(messageId: String, kind: String): String? {
        archiver.findArchived(messageId, kind)?.let { return it }
        val file = ops[messageId]?.takeIf { it.isComplete.get() && it.finalFile.isFile }?.finalFile
            ?: existingFinal(messageId)
        return file?.let { Uri.fromFile(it).toString() }
    }

    /**
     * Deletes partial files no running download owns and empty finished files, left by a process
     * that died mid-download. Returns how many files were deleted.
     */
    fun cleanupOrphans(): Int {
        var deleted = 0
        val running = ops.values.filter { !it.isComplete.get() && !it.isCancelled.get() }.map { it.partialFile.name }.toSet()
        partialDir.listFiles()?.forEach { file ->
            if (file.name !in running && file.delete()) deleted++
        }
        baseDir.listFiles()?.forEach { file ->
            if (file.isFile && file.length() == 0L && file.delete()) deleted++
        }
        if (deleted > 0) logger.i(TAG, "event=media_orphans_cleaned count=$deleted")
        return deleted
    }

    /**
     * In the background, gives every image and video downloaded before archiving existed a
     * public copy through [archiver]. Runs once per install: a marker file records completion.
     */
    fun migrateLegacyToGalleryAsync(): Job = scope.launch {
        val marker = File(baseDir, MIGRATION_MARKER)
        if (marker.exists()) return@launch
        var copied = 0
        baseDir.listFiles()?.filter { it.isFile && !it.name.startsWith(".") }?.forEach { file ->
            val messageId = file.name.substringBefore('_', "")
            val kind = kindOfFileName(file.name) ?: return@forEach
            if (messageId.isBlank() || archiver.findArchived(messageId, kind) != null) return@forEach
            val mime = mimeOfKind(kind, file.extension)
            if (archiver.archive(messageId, file, file.name.substringAfter('_'), mime, kind) != null) copied++
        }
        baseDir.mkdirs()
        marker.writeText(System.currentTimeMillis().toString())
        logger.i(TAG, "event=media_legacy_gallery_migrated count=$copied")
    }

    /**
     * Asks the server to have the medium of [messageId] uploaded again, because no local copy
     * exists and the server's is gone. Sent once per message per process.
     */
    fun requestReupload(messageId: String) {
        if (!reuploadRequested.add(messageId)) return
        scope.launch {
            val ok = runCatching {
                val request = authorized(Request.Builder().url(endpoint("chat/messages/$messageId/reupload-request")))
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
                client.newCall(request).execute().use { it.isSuccessful }
            }.getOrElse { false }
            if (!ok) reuploadRequested.remove(messageId)
            logger.i(TAG, "event=media_reupload_requested msg_id=${messageId.take(8)} ok=$ok")
        }
    }

    /**
     * Uploads this device's copy of [messageId]'s medium again, answering a server request. The
     * downloaded file is used when present, else the archived copy of any kind. Returns the job,
     * or null when there is no local copy.
     */
    fun performReupload(messageId: String): Job? {
        val local = ops[messageId]?.takeIf { it.isComplete.get() }?.finalFile?.takeIf { it.isFile } ?: existingFinal(messageId)
        val archived = if (local == null) KINDS.firstNotNullOfOrNull { archiver.findArchived(messageId, it) } else null
        if (local == null && archived == null) {
            logger.w(TAG, "event=media_reupload_skipped msg_id=${messageId.take(8)} reason=no_local_copy")
            return null
        }
        return scope.launch {
            val name = local?.name?.substringAfter('_') ?: "media_$messageId"
            val body = local?.let { FileBody(it) } ?: StreamBody { openInput(archived!!) }
            val ok = runCatching {
                val part = MultipartBody.Part.createFormData("file", name, body)
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()
                val request = authorized(Request.Builder().url(endpoint("chat/messages/$messageId/media"))).put(multipart).build()
                client.newCall(request).execute().use { it.isSuccessful }
            }.onFailure {
                logger.w(TAG, "event=media_reupload_failed msg_id=${messageId.take(8)} type=${it.javaClass.simpleName}")
            }.getOrElse { false }
            logger.i(TAG, "event=media_reupload_done msg_id=${messageId.take(8)} ok=$ok source=${if (local != null) "file" else "archive"}")
        }
    }

    private suspend fun download(op: MediaDownloadOp) {
        val started = System.currentTimeMillis()
        var noticeSent = false
        try {
            partialDir.mkdirs()
            val request = authorized(Request.Builder().url(resolveUrl(op.mediaUrl))).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("http_${response.code}")
                val body = response.body ?: throw IOException("empty_body")
                val total = body.contentLength().takeIf { it > 0L } ?: op.totalBytes
                val throttle = if (isPremiumProvider()) null else freeThrottle
                FileOutputStream(op.partialFile).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            if (op.isCancelled.get()) throw CancellationException("cancelled")
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            val waited = throttle?.acquire(read.toLong()) ?: 0L
                            if (waited >= DownloadThrottle.NOTICE_WAIT_THRESHOLD_MS && !noticeSent) {
                                noticeSent = true
                                runCatching(onThrottledMediaAttempt)
                                logger.i(TAG, "event=media_download_throttled msg_id=${op.messageId.take(8)} waited_ms=$waited")
                            }
                            out.write(buffer, 0, read)
                            out.flush()
                            val done = op.downloadedBytes.addAndGet(read.toLong())
                            if (total > 0L) op.progress.value = (done.toFloat() / total).coerceIn(0f, 1f)
                            wakeReaders(op)
                        }
                    }
                }
            }
            if (op.isCancelled.get()) throw CancellationException("cancelled")
            baseDir.mkdirs()
            if (!op.partialFile.renameTo(op.finalFile)) {
                op.partialFile.copyTo(op.finalFile, overwrite = true)
                op.partialFile.delete()
            }
            op.progress.value = 1f
            op.isComplete.set(true)
            wakeReaders(op)
            logger.i(
                TAG,
                "event=media_download_complete msg_id=${op.messageId.take(8)} bytes=${op.downloadedBytes.get()} " +
                    "ms=${System.currentTimeMillis() - started}",
            )
            runCatching { receiptSender.markReceived(op.messageId) }
            if (op.mediaKind == "image" || op.mediaKind == "video") {
                runCatching { archiver.archive(op.messageId, op.finalFile, op.fileName, op.mimeType, op.mediaKind) }
                    .getOrNull()?.let { op.galleryUri.set(it) }
            }
        } catch (e: CancellationException) {
            op.isCancelled.set(true)
            synchronized(lock) { if (ownsMessage(op)) op.partialFile.delete() }
            wakeReaders(op)
            throw e
        } catch (e: Exception) {
            op.errorMessage.set(e.message ?: e.javaClass.simpleName)
            synchronized(lock) { if (ownsMessage(op)) op.partialFile.delete() }
            wakeReaders(op)
            logger.w(TAG, "event=media_download_failed msg_id=${op.messageId.take(8)} type=${e.javaClass.simpleName} message=${e.message}")
        } finally {
            synchronized(lock) { if (ownsMessage(op)) _activeOpIds.update { it - op.messageId } }
        }
    }

    /** True when no newer op has taken [op]'s message; call while holding [lock]. */
    private fun ownsMessage(op: MediaDownloadOp): Boolean =
        ops[op.messageId].let { it == null || it === op }

    private fun wakeReaders(op: MediaDownloadOp) {
        synchronized(op.readLock) { (op.readLock as java.lang.Object).notifyAll() }
    }

    private fun authorized(builder: Request.Builder): Request.Builder {
        val token = tokenProvider.accessToken
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    private fun resolveUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else endpoint(url.trimStart('/'))

    private fun endpoint(path: String): String = baseUrlProvider().trimEnd('/') + "/" + path

    /** The finished file of [messageId] already in [baseDir], whatever its name. */
    private fun existingFinal(messageId: String): File? =
        baseDir.listFiles()?.firstOrNull { it.isFile && it.name.startsWith("${messageId}_") && it.length() > 0L }

    /** A file streamed from disk for the re-upload. */
    private class FileBody(private val file: File) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaTypeOrNull()
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            file.source().use { sink.writeAll(it) }
        }
    }

    /** A stream opened when the body is written, for archived copies behind content URIs. */
    private class StreamBody(private val open: () -> InputStream?) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaTypeOrNull()
        override fun writeTo(sink: BufferedSink) {
            val input = open() ?: throw IOException("archived copy unreadable")
            input.source().use { sink.writeAll(it) }
        }
    }

    private companion object {
        const val TAG = "MediaDownloadManager"
        const val PARTIAL_DIR = "partial"
        const val MIGRATION_MARKER = ".gallery_migrated"
        const val BUFFER_SIZE = 64 * 1024
        val KINDS = listOf("video", "image", "voice", "file")

        fun kindOf(mediaType: String): String = when (val t = mediaType.lowercase(Locale.ROOT)) {
            "image", "video", "voice" -> t
            else -> "file"
        }

        fun kindOfFileName(name: String): String? = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp" -> "image"
            "mp4", "mov", "m4v", "webm", "mkv", "3gp" -> "video"
            else -> null
        }

        fun mimeOfKind(kind: String, extension: String): String = when (kind) {
            "image" -> if (extension.equals("png", true)) "image/png" else "image/jpeg"
            else -> "video/mp4"
        }

        /** `<messageId>_<safe name>.<ext>`, the extension from the name, else the MIME type, else the kind. */
        fun fileNameFor(messageId: String, fileName: String?, mimeType: String?, kind: String): String {
            val base = fileName?.substringBeforeLast('.', fileName)?.lowercase(Locale.ROOT)
                ?.replace(Regex("[^a-z0-9_-]"), "_")?.take(32)?.takeIf { it.isNotBlank() } ?: kind
            val ext = fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.all(Char::isLetterOrDigit) }
                ?: mimeType?.substringAfter('/', "")?.substringBefore(';')?.takeIf { it.isNotBlank() && it.all(Char::isLetterOrDigit) }
                ?: when (kind) {
                    "image" -> "jpg"
                    "video" -> "mp4"
                    "voice" -> "m4a"
                    else -> "bin"
                }
            return "${messageId}_$base.${ext.lowercase(Locale.ROOT)}"
        }
    }
}
