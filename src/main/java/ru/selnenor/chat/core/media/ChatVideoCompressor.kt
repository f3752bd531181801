/*
 * Decides whether a local video should be re-encoded, then transcodes it with Media3 Transformer
 * into an H.264/AAC MP4. The output is either scaled to 720 px height or center-cropped to a
 * square for round notes. Both transcode calls check the input and create the output directory on
 * the IO dispatcher. They then move to the main thread and share one helper that turns
 * Transformer's listener callbacks into a suspending result. Failure, cancellation and empty input
 * all return null instead of throwing.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Перекодирование видео через Media3 Transformer (H.264 + AAC).
 */
object ChatVideoCompressor {
    /** Порог размера файла: видео меньше этого размера не перекодируется. */
    const val MIN_BYTES_FOR_COMPRESS: Long = 30L * 1024L * 1024L

    /**
     * Целевая высота кадра при перекодировании; видео выше неё сжимается
     * до этой высоты с сохранением пропорций.
     */
    const val TARGET_HEIGHT_PX = 720

    /**
     * Решение «перекодировать или оставить оригинал»: размер ≥ [MIN_BYTES_FOR_COMPRESS]
     * И разрешение выходит за 720p по вертикали (`videoHeight > 720`).
     */
    fun shouldCompress(context: Context, file: File): Boolean {
        if (!file.isFile) return false
        // The threshold is 30 MiB, or 31,457,280 bytes, so a file one byte smaller is kept as is.
        if (file.length() < MIN_BYTES_FOR_COMPRESS) return false
        // If the height can't be read, the original is kept.
        val h = readVideoHeight(context, Uri.fromFile(file)) ?: return false
        // The check is strict: a 1080-pixel-tall video is compressed, but one exactly 720 pixels
        // tall is not.
        return h > TARGET_HEIGHT_PX
    }

    suspend fun compress(
        context: Context,
        input: File,
        outputDir: File,
    ): File? {
        // A missing or empty input returns null before any directory or file is created.
        if (!input.isFile || input.length() == 0L) return null
        return withContext(Dispatchers.IO) {
            outputDir.mkdirs()
            val out = File(outputDir, "compressed_${System.currentTimeMillis()}.mp4")
            // Transformer must be built and started on a thread with a Looper, so the helper runs
            // on Main, where the coroutine suspends without blocking while encoding goes on.
            withContext(Dispatchers.Main) {
                // createForHeight keeps the aspect ratio, so a 1920x1080 source comes out as
                // 1280x720.
                runTransformOnLooper(
                    context = context,
                    input = input,
                    output = out,
                    videoEffects = listOf(Presentation.createForHeight(TARGET_HEIGHT_PX)),
                )
            }
        }
    }

    /** Сторона квадрата round note в пикселях (crop-to-fill). */
    const val ROUND_NOTE_EDGE_PX = 384

    /**
     * Видеосообщение round note: квадрат с центр-кропом (Media3 `Presentation`), без letterbox.
     */
    suspend fun compressToSquare(
        context: Context,
        input: File,
        outputDir: File,
        edgePx: Int = ROUND_NOTE_EDGE_PX,
    ): File? {
        if (!input.isFile || input.length() == 0L) return null
        return withContext(Dispatchers.IO) {
            outputDir.mkdirs()
            val out = File(outputDir, "vnote_${System.currentTimeMillis()}.mp4")
            withContext(Dispatchers.Main) {
                // The shorter side is scaled to edgePx and the longer side is cropped, so a
                // 1280x720 source becomes about 683x384 and is then cropped to 384x384.
                runTransformOnLooper(
                    context = context,
                    input = input,
                    output = out,
                    videoEffects = listOf(
                        Presentation.createForWidthAndHeight(
                            edgePx,
                            edgePx,
                            Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP,
                        ),
                    ),
                )
            }
        }
    }

    /** Вызывается на главном потоке: Media3 [Transformer] требует поток с Looper. */
    private suspend fun runTransformOnLooper(
        context: Context,
        input: File,
        output: File,
        videoEffects: List<Effect>,
    ): File? = suspendCancellableCoroutine { cont ->
        val listener = object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // The isActive check makes the continuation resume at most once, since
                // cancellation may already have completed it.
                if (cont.isActive) cont.resume(output)
            }

            override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException,
            ) {
                // Partial output is deleted on error, so callers get either a finished file or
                // null, and errors from the delete are ignored.
                runCatching { output.delete() }
                if (cont.isActive) cont.resume(null)
            }
        }
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(listener)
            .build()
        val item = MediaItem.fromUri(Uri.fromFile(input))
        // No audio processors are applied, so audio is only re-encoded to AAC.
        val effects = Effects(/* audioProcessors = */ emptyList(), /* videoEffects = */ videoEffects)
        val edited = EditedMediaItem.Builder(item).setEffects(effects).build()
        // start returns at once, and the result arrives later through the listener.
        transformer.start(edited, output.absolutePath)
        // On cancellation the export is stopped and the partial file is removed, with each step
        // wrapped so a failure in one still lets the other run.
        cont.invokeOnCancellation {
            runCatching { transformer.cancel() }
            runCatching { output.delete() }
        }
    }

    /**
     * Returns the height stored in the metadata, or null when the source can't be opened or the
     * value is missing or not a number.
     */
    private fun readVideoHeight(context: Context, uri: Uri): Int? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
        } catch (_: Exception) {
            null
        } finally {
            // The retriever is released on every path, including when setDataSource throws.
            runCatching { mmr.release() }
        }
    }
}
