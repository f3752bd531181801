/*
 * Shows chat media as Compose thumbnails and in a full-screen zoomable viewer. ChatImagePreview
 * sends paths with video extensions to a manual decoder that runs off the main thread. Existing
 * local files and non-blank URLs go through Coil's AsyncImage instead, with a blur-hash
 * placeholder and, for chat message or room URLs, a cache key with the query string removed.
 * ChatImageViewerDialog wraps ChatImagePreview in scale and offset state driven by tap, double-tap
 * and pinch gestures. All of that state is keyed on imagePath, so opening another image starts
 * unzoomed.
 */
package ru.selnenor.chat.ui.util

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.ui.R

@Composable
fun ChatImagePreview(
    path: String? = null,
    url: String? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    blurHash: String? = null,
) {
    val context = LocalContext.current
    // Part of the remember key below, so a changed base URL re-resolves the image source.
    val mediaBaseUrl = LocalChatBaseUrl.current

    // Video files are chosen by extension alone, before any existence check, and never reach Coil;
    // they are shown as a decoded first frame.
    if (path != null && isLocalVideoFile(path)) {
        LegacyBitmapPreview(
            path = path,
            contentDescription = contentDescription,
            modifier = modifier,
            scale = scale,
        )
        return
    }

    val imageSource = remember(path, url, mediaBaseUrl) {
        when {
            // A local file wins over url when both are given; a path that is missing on disk falls
            // through to url.
            path != null && File(path).exists() -> File(path)
            url != null && url.isNotBlank() -> resolveMediaUrl(url, mediaBaseUrl)
            else -> null
        }
    }
    // Decoded once per blurHash at a fixed 32x32 and stretched by contentScale; if the decoder
    // yields null there is simply no placeholder.
    val placeholder = remember(blurHash) {
        blurHash?.let { hash ->
            BlurHashDecoder.decode(hash, width = 32, height = 32)?.asImageBitmap()?.let(::BitmapPainter)
        }
    }
    // With no usable source, the placeholder is drawn if there is one, otherwise a translucent
    // grey box.
    if (imageSource == null) {
        if (placeholder != null) {
            Image(
                painter = placeholder,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = scale,
            )
        } else {
            Box(modifier.background(Color(0x22000000)))
        }
        return
    }
    // Only String sources under chat message or room paths get a key; File sources get null and
    // keep Coil's default key. Example: "/chat/rooms/7/a.jpg?v=2" becomes "/chat/rooms/7/a.jpg",
    // so URLs that differ only in their query share one memory and disk cache entry.
    val stableCacheKey = remember(imageSource) {
        val urlValue = imageSource as? String ?: return@remember null
        if (!urlValue.contains("/chat/messages/") && !urlValue.contains("/chat/rooms/")) return@remember null
        val queryIndex = urlValue.indexOf('?')
        if (queryIndex > 0) urlValue.substring(0, queryIndex) else urlValue
    }
    val imageRequest = ImageRequest.Builder(context)
        .data(imageSource)
        .apply {
            if (stableCacheKey != null) {
                memoryCacheKey(stableCacheKey)
                diskCacheKey(stableCacheKey)
            }
        }
        .crossfade(true)
        .build()
    // The blur-hash painter serves as both the loading and the error image; when it is null,
    // neither is drawn.
    AsyncImage(
        model = imageRequest,
        contentDescription = contentDescription,
        modifier = modifier.background(Color(0x22000000)),
        placeholder = placeholder,
        error = placeholder,
        contentScale = scale,
    )
}

/**
 * Case-insensitive suffix test on exactly these five extensions; other video types fall through to
 * the Coil path.
 */
private fun isLocalVideoFile(path: String): Boolean {
    val lower = path.lowercase()
    return lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".webm") || lower.endsWith(".mkv") || lower.endsWith(".3gp")
}

@Composable
private fun LegacyBitmapPreview(
    path: String,
    contentDescription: String?,
    modifier: Modifier,
    scale: ContentScale,
) {
    // Keyed on path, so a new path restarts at Loading and decodes again; the decode runs on the
    // IO dispatcher and its result, even null, is wrapped in Done.
    val bitmapState = produceState<MediaLoadState>(initialValue = MediaLoadState.Loading, key1 = path) {
        value = MediaLoadState.Done(
            withContext(Dispatchers.IO) { decodeChatMediaBitmap(path) },
        )
    }.value
    when (bitmapState) {
        MediaLoadState.Loading -> {
            Box(
                modifier = modifier.background(Color(0x22000000)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(strokeWidth = 2.dp)
            }
        }
        is MediaLoadState.Done -> {
            val bitmap = bitmapState.bitmap
            // Null here means the file decoded neither as an image nor as a video frame.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    contentScale = scale,
                )
            } else {
                Box(modifier.background(Color(0x22000000)))
            }
        }
    }
}

@Composable
fun ChatImageViewerDialog(
    imagePath: String,
    onDismiss: () -> Unit,
) {
    var scale by remember(imagePath) { mutableFloatStateOf(1f) }
    var offsetX by remember(imagePath) { mutableFloatStateOf(0f) }
    var offsetY by remember(imagePath) { mutableFloatStateOf(0f) }
    // Laid-out height of the image, written by onSizeChanged below and read by the tap hit-test;
    // resetTransform leaves it alone.
    var imageHeightPx by remember(imagePath) { mutableIntStateOf(0) }
    val resetTransform = remember(imagePath) {
        {
            scale = 1f
            offsetX = 0f
            offsetY = 0f
        }
    }

    // Read before Dialog opens and supplied to its content through CompositionLocalProvider.
    val localeProviders = localePopupProviders()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(*localeProviders) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.94f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // This full-size layer sits under the image box, so taps on the backdrop around it
                // close the dialog.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(onDismiss) {
                            detectTapGestures { onDismiss() }
                        },
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 28.dp)
                        .pointerInput(imagePath) {
                            // Positions are relative to the padded box, and the image is centred
                            // vertically in it. Example: box height 2000 and image height 1000
                            // give top = 500, so a tap at y = 300 or y = 1600 dismisses, and a tap
                            // at y = 900 does not. Once scale exceeds 1.05, taps never dismiss.
                            detectTapGestures(
                                // This box covers the backdrop, so a tap above or below the
                                // unzoomed image closes the dialog here.
                                onTap = { pos ->
                                    val top = (size.height - imageHeightPx) / 2f
                                    if (scale <= 1.05f && (pos.y < top || pos.y > top + imageHeightPx)) onDismiss()
                                },
                                onDoubleTap = {
                                    if (scale > 1.05f) {
                                        // Double-tap toggles between fit (1x) and 2x; both
                                        // directions clear the pan so the image is centred.
                                        resetTransform()
                                    } else {
                                        scale = 2f
                                        offsetX = 0f
                                        offsetY = 0f
                                    }
                                },
                            )
                        }
                        .pointerInput(imagePath) {
                            // Zoom multiplies the current scale, which is clamped to 1..5. Results
                            // at or below 1.02 snap back to the reset state. Example: scale 1.5
                            // pinched by 0.67 gives 1.005, which resets scale and offsets. Pan
                            // adds raw pixels to the offsets whatever the scale.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val nextScale = (scale * zoom).coerceIn(1f, 5f)
                                if (nextScale <= 1.02f) {
                                    resetTransform()
                                } else {
                                    scale = nextScale
                                    offsetX += pan.x
                                    offsetY += pan.y
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // onSizeChanged comes before graphicsLayer in the chain, so imageHeightPx is
                    // the unscaled layout height. This keeps the tap hit-test stable while
                    // zooming.
                    ChatImagePreview(
                        path = imagePath,
                        contentDescription = stringResource(R.string.chat_viewer_image_cd),
                        modifier = Modifier
                            .fillMaxWidth()
                            .onSizeChanged { imageHeightPx = it.height }
                            .graphicsLayer(
                                scaleX = scale,
                                scaleY = scale,
                                translationX = offsetX,
                                translationY = offsetY,
                            ),
                        scale = ContentScale.Fit,
                    )
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(8.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
                }
                // Uses the same 1.05 threshold as the tap and double-tap handlers, so the hint
                // always matches what a double-tap will do.
                Text(
                    text = stringResource(
                        if (scale > 1.05f) R.string.chat_preview_double_tap_reset else R.string.chat_preview_pinch_zoom,
                    ),
                    color = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 20.dp),
                )
            }
        }
    }
}

/** Декодирует изображение с уменьшением до 1600 px по большей стороне; если это не изображение, берёт первый кадр видео. */
private fun decodeChatMediaBitmap(mediaPath: String): androidx.compose.ui.graphics.ImageBitmap? {
    // A bounds-only pass reads the dimensions without allocating pixels; non-positive sizes mean
    // the file is not a decodable image, so it is treated as a video.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(mediaPath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return decodeVideoFirstFrame(mediaPath)
    }
    // The sample size doubles until the longer side fits within 1600. Example: 4000x3000 gives
    // 4000/1 > 1600, then 4000/2 = 2000 > 1600, then 4000/4 = 1000, so inSampleSize is 4 and the
    // bitmap is about 1000x750.
    val maxDim = maxOf(bounds.outWidth / 1, bounds.outHeight / 1)
    var sample = 1
    while (maxDim / sample > 1_600) {
        sample *= 2
    }
    val decode = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = BitmapFactory.decodeFile(mediaPath, decode)
    // A failed full decode also falls back to the video frame.
    return bitmap?.asImageBitmap() ?: decodeVideoFirstFrame(mediaPath)
}

private fun decodeVideoFirstFrame(path: String): androidx.compose.ui.graphics.ImageBitmap? {
    // Any exception from setDataSource or frame extraction yields null; release runs in finally,
    // and errors it throws are ignored.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        // Asks for time 0 with OPTION_CLOSEST_SYNC, i.e. the sync frame nearest the start; a null
        // frame gives a null result.
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.asImageBitmap()
    } catch (_: Exception) {
        null
    } finally {
        try {
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
