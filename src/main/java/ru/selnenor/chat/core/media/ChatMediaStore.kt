/*
 * Copies picked content into app-private files for upload, saves downloaded attachments, builds
 * JPEG previews and blur hashes, and keeps the downloaded-media cache within a size limit. On
 * upload, prepareChatMediaUpload reads the content Uri's type and name, copies its bytes into
 * cacheDir/chat_uploads, and adds a preview, pixel size and blur hash for images and videos.
 * Downloads go to filesDir/chat_media as "<messageId>_<name>.<ext>", and video previews go to
 * filesDir/chat_media_previews as "preview_<messageId>.jpg". findCachedChatMedia refreshes a
 * file's modification time on each lookup, and sweepChatMediaCache deletes the oldest files first,
 * so lookups decide what the sweep keeps.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import okhttp3.ResponseBody
import ru.selnenor.chat.core.model.PendingChatAttachment

internal const val CHAT_MEDIA_UPLOAD_CONNECT_TIMEOUT_SECONDS = 30L

/**
 * The values are in seconds: 15 * 60 gives 900 for the whole call, and the read and write limits
 * below are 600 each.
 */
internal const val CHAT_MEDIA_UPLOAD_CALL_TIMEOUT_SECONDS = 15 * 60L

internal const val CHAT_MEDIA_UPLOAD_READ_TIMEOUT_SECONDS = 10 * 60L

internal const val CHAT_MEDIA_UPLOAD_WRITE_TIMEOUT_SECONDS = 10 * 60L

internal fun prepareChatMediaUpload(
    context: Context,
    uri: Uri,
): PreparedChatMedia {
    val resolver = context.contentResolver
    // A missing or blank type falls back to the generic binary type, which later selects the
    // "file" media type and a ".bin" name.
    val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    val displayName =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)
            } else {
                null
            }
        }
    // With no usable display name, a name such as "attachment_<millis>.jpg" is built from the MIME
    // type, so the extension step below always has a source.
    val resolvedName = displayName?.takeIf { it.isNotBlank() } ?: buildDefaultChatMediaName(mimeType)
    val outputDir = File(context.cacheDir, "chat_uploads").apply { mkdirs() }
    // The extension comes from the display name first and from the MIME subtype second. For
    // example, "image/svg+xml" gives "svg+xml", which passes the character filter. A type with no
    // '/' gives "bin".
    val ext =
        chatMediaExtensionOrNull(resolvedName.substringAfterLast('.', ""))
            ?: chatMediaExtensionOrNull(mimeType.substringAfter('/', "bin").substringBefore(';'))
            ?: "bin"
    // The file name uses the current millisecond, not the display name, so user text never reaches
    // the path.
    val output = File(outputDir, "upload_${System.currentTimeMillis()}.$ext")
    // The Uri is read here once for the copy, and then again by the dimension and blur-hash
    // helpers below. A provider that cannot be reopened gives null for those values, while the
    // copy itself fails loudly.
    resolver.openInputStream(uri)?.use { input ->
        FileOutputStream(output).use { fileOutput ->
            input.copyTo(fileOutput)
        }
    } ?: error("Не удалось открыть файл")

    val mediaType = detectChatMediaType(mimeType)
    val previewFile =
        when (mediaType) {
            "image" -> output
            "video" -> createLocalVideoPreview(outputDir, output)
            else -> null
        }

    val dimensions = computeChatImageDimensions(context, uri, mediaType)

    return PreparedChatMedia(
        file = output,
        displayName = resolvedName,
        mimeType = mimeType,
        mediaType = mediaType,
        previewFile = previewFile,
        blurHash = computeChatMediaBlurHash(context, uri, mediaType),
        mediaWidth = dimensions?.first,
        mediaHeight = dimensions?.second,
    )
}

/**
 * Реальные пиксельные размеры картинки из границ (без декодирования).
 * EXIF-ориентация 5–8 означает «повёрнуто на боку», тогда ширина и высота меняются местами.
 */
internal fun computeChatImageDimensions(
    context: Context,
    uri: Uri,
    mediaType: String,
): Pair<Int, Int>? {
    if (mediaType != "image") return null
    return try {
        // With inJustDecodeBounds only the header is parsed: no bitmap is returned, and
        // outWidth/outHeight are filled, or stay at -1 when the stream cannot be decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsInput = context.contentResolver.openInputStream(uri) ?: return null
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // A second stream is opened because the first one was consumed by the bounds decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val orientation =
            context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        // ROTATE_90, ROTATE_270, TRANSPOSE and TRANSVERSE are the four orientations that swap the
        // axes. For example, a 4000x3000 header tagged ROTATE_90 is reported as 3000x4000.
        val rotated =
            orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE
        if (rotated) Pair(bounds.outHeight, bounds.outWidth) else Pair(bounds.outWidth, bounds.outHeight)
    } catch (_: Exception) {
        null
    }
}

internal fun computeChatMediaBlurHash(
    context: Context,
    uri: Uri,
    mediaType: String,
): String? {
    return try {
        when (mediaType) {
            "image" -> {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                }
                // Наибольшая степень двойки, при которой длинная сторона остаётся не меньше 32 px
                val maxSide = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
                var sampleSize = 1
                while (maxSide / (sampleSize * 2) >= 32) {
                    sampleSize *= 2
                }
                val decodeOptions =
                    BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                // The image is decoded a second time with the sample size, and the small bitmap is
                // recycled right after encoding.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, decodeOptions)
                }?.let { bitmap ->
                    BlurHashEncoder.encode(bitmap).also { bitmap.recycle() }
                }
            }
            "video" -> {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, uri)
                    val bitmap =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            retriever.getScaledFrameAtTime(
                                0L,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                32,
                                32,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            retriever.getFrameAtTime(
                                0L,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            )
                        } ?: retriever.frameAtTime
                    bitmap?.let {
                        BlurHashEncoder.encode(it).also { _ -> it.recycle() }
                    }
                } finally {
                    // release is wrapped in runCatching so that a release failure cannot replace
                    // the real result or exception of the try block.
                    runCatching { retriever.release() }
                }
            }
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Reads only the provider's metadata, without copying any bytes. It is used when the content stays
 * behind its Uri.
 */
internal fun prepareChatMediaMetadata(
    context: Context,
    uri: Uri,
): ChatMediaMetadata {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    var displayName: String? = null
    // -1 marks "size unknown". It is clamped to 0 in the result, so callers see 0 both for an
    // unknown size and for an empty file.
    var byteSize: Long = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            // Columns are looked up by name and checked for null, because a provider may omit a
            // column or leave it empty.
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) byteSize = cursor.getLong(sizeIndex)
        }
    }
    val resolvedName = displayName?.takeIf { it.isNotBlank() } ?: buildDefaultChatMediaName(mimeType)
    return ChatMediaMetadata(
        uri = uri,
        displayName = resolvedName,
        mimeType = mimeType,
        mediaType = detectChatMediaType(mimeType),
        fileSize = byteSize.coerceAtLeast(0L),
    )
}

internal fun generateChatMediaPreviewFromUri(
    context: Context,
    uri: Uri,
    mediaType: String,
    displayName: String,
): File? {
    val outputDir = File(context.cacheDir, "chat_uploads").apply { mkdirs() }
    // Example: "My Photo.JPG" becomes "my photo", then "my_photo". A name with no dot becomes
    // "preview", and ".jpg" becomes an empty string that ifBlank turns into "preview".
    val safeName =
        displayName
            .substringBeforeLast('.', "preview")
            .lowercase()
            .replace(Regex("[^a-z0-9_-]"), "_")
            .take(32)
            .ifBlank { "preview" }
    // The millisecond suffix keeps previews of files with the same name from overwriting each
    // other.
    val previewFile = File(outputDir, "preview_${safeName}_${System.currentTimeMillis()}.jpg")
    return when (mediaType) {
        "image" -> generateImagePreview(context, uri, previewFile)
        "video" -> generateVideoPreviewFromUri(context, uri, previewFile)
        else -> null
    }
}

/**
 * Copies the Uri into the upload cache with the same extension rules and naming as
 * prepareChatMediaUpload, but adds no preview or metadata.
 */
internal fun cacheChatMediaFile(
    context: Context,
    uri: Uri,
    displayName: String,
    mimeType: String,
): File {
    val outputDir = File(context.cacheDir, "chat_uploads").apply { mkdirs() }
    val ext =
        chatMediaExtensionOrNull(displayName.substringAfterLast('.', ""))
            ?: chatMediaExtensionOrNull(mimeType.substringAfter('/', "bin").substringBefore(';'))
            ?: "bin"
    val output = File(outputDir, "upload_${System.currentTimeMillis()}.$ext")
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(output).use { fileOutput ->
            input.copyTo(fileOutput)
        }
    } ?: error("Не удалось открыть файл")
    return output
}

internal fun PreparedChatMedia.toPendingAttachment(
    localId: String,
    caption: String = "",
): PendingChatAttachment {
    return PendingChatAttachment(
        localId = localId,
        mediaType = mediaType,
        previewPath = previewFile?.absolutePath,
        fileName = displayName,
        fileSize = file.length(),
        caption = caption,
    )
}

internal fun PreparedChatMedia.cleanup() {
    file.delete()
    // The preview is deleted only when it is a separate file. An image preview is the upload file
    // itself, which was already deleted above.
    previewFile?.takeIf { it.absolutePath != file.absolutePath }?.delete()
}

internal fun cacheChatMediaDownload(
    context: Context,
    messageId: String,
    fileNameHint: String?,
    body: ResponseBody,
    onProgress: ((Int) -> Unit)? = null,
): File {
    // The extension comes only from the hint. A null hint, a hint with no dot, or an extension
    // with other characters gives "bin".
    val extension =
        chatMediaExtensionOrNull(fileNameHint?.substringAfterLast('.', ""))
            ?: "bin"
    val safePrefix =
        fileNameHint
            ?.substringBeforeLast('.', "attachment")
            ?.lowercase()
            ?.replace(Regex("[^a-z0-9_-]"), "_")
            ?.take(32)
            ?.takeIf { it.isNotBlank() }
            ?: "attachment"
    val outputDir = chatMediaDir(context).apply { mkdirs() }
    // The "<messageId>_" prefix is what findCachedChatMedia matches and what sweepChatMediaCache
    // parses to find the matching preview.
    val output = File(outputDir, "${messageId}_$safePrefix.$extension")
    // A length of 0 or less, including -1 for an unknown length, is treated as unknown, which
    // turns off percentage reporting.
    val totalBytes = body.contentLength().takeIf { it > 0L }
    // The body is written to a hidden ".partial" file first and renamed only after a complete copy.
    val partial = File(outputDir, ".${output.name}.partial")
    try {
        body.byteStream().use { input ->
            FileOutputStream(partial).use { fileOutput ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copied = 0L
                var lastReportedProgress = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    fileOutput.write(buffer, 0, read)
                    if (totalBytes != null) {
                        copied += read
                        // Example: with 200 total bytes and 50 copied, progress is 25. Only
                        // changes are reported, so a callback fires at most 101 times however
                        // small the reads are.
                        val progress = ((copied * 100L) / totalBytes).toInt().coerceIn(0, 100)
                        if (progress != lastReportedProgress) {
                            lastReportedProgress = progress
                            onProgress?.invoke(progress)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any read or write error removes the partial file and rethrows the original exception to
        // the caller.
        partial.delete()
        throw e
    }
    if (!partial.renameTo(output)) {
        partial.delete()
        error("Не удалось сохранить файл")
    }
    // When the length was unknown, no percentages were sent during the copy, so completion is
    // reported once as 100.
    if (totalBytes == null) onProgress?.invoke(100)
    return output
}

/** Ищет скачанный файл сообщения и обновляет время изменения, чтобы подметание считало его свежим. */
internal fun findCachedChatMedia(
    context: Context,
    messageId: String,
): File? {
    // The first directory entry whose name starts with "<messageId>_" is returned. listFiles gives
    // null when the directory does not exist yet, which returns null here.
    val file =
        File(context.filesDir, "chat_media").listFiles()
            ?.firstOrNull { it.name.startsWith("${messageId}_") }
            ?: return null
    // Touching the file moves it to the back of the oldest-first order that sweepChatMediaCache
    // deletes in.
    file.setLastModified(System.currentTimeMillis())
    return file
}

internal fun findCachedChatMediaPreview(
    context: Context,
    messageId: String,
): File? {
    val previewFile = File(File(context.filesDir, "chat_media_previews"), "preview_$messageId.jpg")
    return if (previewFile.exists()) previewFile else null
}

internal fun ensureCachedChatVideoPreview(
    context: Context,
    messageId: String,
    sourceFile: File,
): File? {
    // An existing preview is returned as is. Otherwise a frame is taken from the downloaded file
    // and written under the fixed name that the sweep also removes.
    findCachedChatMediaPreview(context, messageId)?.let { return it }
    val previewsDir = File(context.filesDir, "chat_media_previews").apply { mkdirs() }
    return createVideoPreviewFile(sourceFile, File(previewsDir, "preview_$messageId.jpg"))
}

internal fun chatMediaContentUri(
    context: Context,
    file: File,
): Uri {
    // FileProvider.getUriForFile throws IllegalArgumentException when the file is not under a path
    // configured for that authority.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

private fun chatMediaDir(context: Context): File = File(context.filesDir, "chat_media")

private fun chatMediaPreviewsDir(context: Context): File = File(context.filesDir, "chat_media_previews")

private fun directorySizeBytes(dir: File): Long =
    dir.listFiles()?.sumOf { if (it.isDirectory) directorySizeBytes(it) else it.length() } ?: 0L

/** Снимок кэша медиа-вложений чата в байтах: оригиналы + превью. */
internal fun chatMediaCacheSizeBytes(context: Context): Long {
    return directorySizeBytes(chatMediaDir(context)) +
        directorySizeBytes(chatMediaPreviewsDir(context))
}

/** Полная очистка кэша медиа-вложений. Возвращает освобождённые байты (приблизительно). */
internal fun clearChatMediaCache(context: Context): Long {
    var freed = 0L
    listOf(
        chatMediaDir(context),
        chatMediaPreviewsDir(context),
    ).forEach { dir ->
        dir.listFiles()?.forEach { entry ->
            val size = if (entry.isDirectory) {
                directorySizeBytes(entry)
            } else {
                entry.length()
            }
            if (entry.deleteRecursively()) freed += size
        }
    }
    return freed
}

/** LRU-подметание: удаляет самые давно использованные файлы, пока суммарный размер выше [capBytes]. */
internal fun sweepChatMediaCache(context: Context, capBytes: Long): Long {
    val mediaDir = chatMediaDir(context)
    // Only regular files count toward the cap. Hidden ".partial" downloads in progress are neither
    // counted nor deleted.
    val files = mediaDir.listFiles()?.filter { it.isFile && !it.name.endsWith(".partial") } ?: return 0L
    var total = files.sumOf { it.length() }
    if (total <= capBytes) return 0L
    var freed = 0L
    // oldest-first
    for (file in files.sortedBy { it.lastModified() }) {
        // Deletion stops as soon as the running total is at or below the cap. Example: with a cap
        // of 100 MB and 130 MB stored, the oldest files are removed until at least 30 MB is gone.
        if (total <= capBytes) break
        val size = file.length()
        // messageId выцепляется из имени: "<messageId>_<name>.<ext>"
        val messageId = file.name.substringBefore('_', "")
        if (file.delete()) {
            total -= size
            freed += size
            // The preview path uses the same "preview_<id>.jpg" scheme as
            // ensureCachedChatVideoPreview, so the original and its preview are removed together.
            if (messageId.isNotBlank()) {
                File(chatMediaPreviewsDir(context), "preview_${messageId}.jpg").delete()
            }
        }
    }
    return freed
}

private fun chatMediaExtensionOrNull(extension: String?): String? =
    extension?.takeIf { ext ->
        ext.isNotBlank() && ext.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' || it == '+' }
    }

private fun buildDefaultChatMediaName(mimeType: String): String {
    val ext =
        when {
            mimeType.startsWith("image/") -> "jpg"
            mimeType.startsWith("video/") -> "mp4"
            else -> "bin"
        }
    return "attachment_${System.currentTimeMillis()}.$ext"
}

/**
 * Only the image/ and video/ prefixes are recognised. Every other type, including the generic
 * binary fallback, becomes "file".
 */
private fun detectChatMediaType(mimeType: String): String {
    return when {
        mimeType.startsWith("image/") -> "image"
        mimeType.startsWith("video/") -> "video"
        else -> "file"
    }
}

internal fun resolveChatMediaKind(
    mediaType: String?,
    mimeType: String?,
    fileName: String?,
): ChatMediaKind? {
    // An explicit "image" or "video" media type wins. Any other value, such as "file", falls
    // through to the MIME type and then to the file extension.
    val normalizedMediaType = mediaType?.trim()?.lowercase(Locale.ROOT)
    if (normalizedMediaType == "image") return ChatMediaKind.Image
    if (normalizedMediaType == "video") return ChatMediaKind.Video

    val normalizedMime = mimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
    if (normalizedMime.startsWith("image/")) return ChatMediaKind.Image
    if (normalizedMime.startsWith("video/")) return ChatMediaKind.Video

    // The extension check is a last resort for media whose type fields are missing or generic. An
    // unknown or empty extension gives null, meaning the media is not shown as an image or a
    // video.
    val extension = fileName?.substringAfterLast('.', "")?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return when (extension) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp" -> ChatMediaKind.Image
        "mp4", "mov", "m4v", "webm", "mkv", "3gp" -> ChatMediaKind.Video
        else -> null
    }
}

private fun createLocalVideoPreview(
    parentDir: File,
    sourceFile: File,
): File? {
    // The name is built from the upload file's own name, which already has a unique millisecond
    // part, plus a new timestamp.
    val previewFile = File(parentDir, "preview_${sourceFile.nameWithoutExtension}_${System.currentTimeMillis()}.jpg")
    return createVideoPreviewFile(sourceFile, previewFile)
}

private fun generateImagePreview(
    context: Context,
    uri: Uri,
    previewFile: File,
): File? {
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // Наибольшая степень двойки, при которой длинная сторона остаётся не меньше 480 px
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        var sampleSize = 1
        // Example: for a 4000 px side, s goes 2, 4, 8 and stops because 4000/16 = 250 < 480, so
        // the preview is about 500 px wide.
        while (maxSide / (sampleSize * 2) >= 480) {
            sampleSize *= 2
        }
        val decodeOptions =
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        val bitmap =
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            } ?: return null
        FileOutputStream(previewFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        bitmap.recycle()
        previewFile
    } catch (_: Exception) {
        null
    }
}

private fun generateVideoPreviewFromUri(
    context: Context,
    uri: Uri,
    previewFile: File,
): File? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        val bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Same frame choice as the blur-hash path, but scaled to fit 480x480 to match the
                // image preview size.
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    480,
                    480,
                )
            } else {
                @Suppress("DEPRECATION")
                retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            } ?: retriever.frameAtTime ?: return null
        FileOutputStream(previewFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        bitmap.recycle()
        previewFile
    } catch (_: Exception) {
        null
    } finally {
        // The retriever is released on every path, including the early null return inside the try.
        runCatching { retriever.release() }
    }
}

private fun createVideoPreviewFile(
    sourceFile: File,
    previewFile: File,
): File? {
    val retriever = MediaMetadataRetriever()
    return try {
        // This variant reads a local file by path, where generateVideoPreviewFromUri reads through
        // the content resolver.
        retriever.setDataSource(sourceFile.absolutePath)
        val bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    480,
                    480,
                )
            } else {
                @Suppress("DEPRECATION")
                retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            } ?: retriever.frameAtTime ?: return null
        FileOutputStream(previewFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        bitmap.recycle()
        previewFile
    } catch (_: Exception) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}
