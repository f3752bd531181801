/*
 * Shows one image page of a media viewer. With no image source it shows either a download progress
 * ring with the percentage and byte counts, or an "unavailable" placeholder. With a source it
 * shows the image with pinch zoom, pan, rotation and double-tap zoom. The transform state is keyed
 * to the source URI, so a new image starts untransformed. Two pointer handlers share this state
 * and one snap-animation job, and the page reports through a callback whether the enclosing pager
 * may swipe.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem
import ru.selnenor.chat.ui.util.formatMediaSize

@Composable
internal fun ChatMediaImagePage(
    sourceUri: String?,
    missingMediaResourcePath: String?,
    imageProgress: Int?,
    imageTotalBytes: Long,
    isPageCurrent: Boolean,
    setAllowParentPagerSwipe: (Boolean) -> Unit,
) {
    // A source counts as present when a URI is given, even an empty one, or when the fallback path
    // is non-blank.
    val hasImageSource = sourceUri != null ||
        !missingMediaResourcePath.isNullOrBlank()

    if (!hasImageSource) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // imageProgress is read as a percentage, so dividing by 100f turns 40 into a ring
            // filled to 0.4.
            if (imageProgress != null) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        progress = { imageProgress / 100f },
                        modifier = Modifier.size(56.dp),
                        color = Color.White,
                        strokeWidth = 3.dp,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "$imageProgress%",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (imageTotalBytes > 0L) {
                        Spacer(modifier = Modifier.height(4.dp))
                        // The downloaded amount is estimated from the percentage. With 2,000,000
                        // total bytes at 40 percent, 2,000,000 * 40 / 100 gives 800,000. The
                        // multiplication runs in Long before the division, so no precision is lost
                        // to an early integer divide.
                        Text(
                            text = "${formatMediaSize(imageTotalBytes * imageProgress / 100)} / ${formatMediaSize(imageTotalBytes)}",
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            } else {
                ChatMediaPlaceholder(
                    Icons.Default.BrokenImage,
                    stringResource(R.string.chat_viewer_image_unavailable),
                )
            }
        }
        return
    }

    // Keying on sourceUri discards scale, offsets and rotation when the page shows a different
    // image.
    val scale = remember(sourceUri) { mutableFloatStateOf(1f) }
    val offsetX = remember(sourceUri) { mutableFloatStateOf(0f) }
    val offsetY = remember(sourceUri) { mutableFloatStateOf(0f) }
    val rotation = remember(sourceUri) { mutableFloatStateOf(0f) }
    val coroutineScope = rememberCoroutineScope()

    // Holds the running rotation snap so a new touch, a double tap or a reset can stop it before
    // writing rotation. Otherwise the animation would keep overwriting the gesture's values.
    var snapAnimationJob by remember(sourceUri) { mutableStateOf<Job?>(null) }
    // Resets the image when a pinch ends below scale 1. It cancels any running rotation animation
    // before zeroing rotation.
    val resetImageTransform = remember(sourceUri) {
        {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            snapAnimationJob?.cancel()
            rotation.floatValue = 0f
        }
    }

    // The 1.05 threshold ignores a tiny leftover zoom. Any rotation other than 0 also counts as
    // transformed and blocks the pager.
    val isZoomed = scale.floatValue > 1.05f || rotation.floatValue != 0f

    // The parent pager only swipes while the current image is untransformed.
    LaunchedEffect(isZoomed, isPageCurrent) {
        if (isPageCurrent) {
            setAllowParentPagerSwipe(!isZoomed)
        }
    }

    // Leaving the page always re-enables pager swiping, so a zoomed page that is no longer current
    // cannot keep the pager locked.
    LaunchedEffect(isPageCurrent) {
        if (!isPageCurrent) {
            setAllowParentPagerSwipe(true)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 28.dp)
            .pointerInput(sourceUri) {
                // A double tap toggles between 2x centered and the untransformed image. Scale and
                // offsets restore at once, while rotation eases back.
                detectTapGestures(
                    onDoubleTap = {
                        if (scale.floatValue > 1.05f || rotation.floatValue != 0f) {
                            snapAnimationJob?.cancel()
                            scale.floatValue = 1f
                            offsetX.floatValue = 0f
                            offsetY.floatValue = 0f
                            val currentRotation = rotation.floatValue
                            // Rotation animates back instead of jumping
                            snapAnimationJob = coroutineScope.launch {
                                animate(currentRotation, 0f) { value, _ -> rotation.floatValue = value }
                            }
                        } else {
                            scale.floatValue = 2f
                            offsetX.floatValue = 0f
                            offsetY.floatValue = 0f
                        }
                    },
                )
            }
            .pointerInput(sourceUri) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even when the tap detector
                    // has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    snapAnimationJob?.cancel()
                    do {
                        val event = awaitPointerEvent()
                        // Pinch, pan and rotate once a second finger is down or the image is zoomed in
                        if (event.changes.size > 1 || scale.floatValue > 1f) {
                            val pan = event.calculatePan()
                            scale.floatValue *= event.calculateZoom()
                            rotation.floatValue += event.calculateRotation()
                            offsetX.floatValue += pan.x
                            offsetY.floatValue += pan.y
                            // Consuming moved changes keeps the pager and other handlers from
                            // acting on the same motion.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                    // Runs once every finger is lifted. A scale below 1 resets everything.
                    // Otherwise scale and offsets stay, and only rotation animates back: ending at
                    // 1.5x and 30 degrees keeps 1.5x while rotation goes from 30 to 0.
                    if (scale.floatValue < 1f) {
                        resetImageTransform()
                    } else if (rotation.floatValue != 0f) {
                        val currentRotation = rotation.floatValue
                        snapAnimationJob = coroutineScope.launch {
                            animate(currentRotation, 0f) { value, _ -> rotation.floatValue = value }
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // graphicsLayer applies scale, rotation and translation on the drawn layer only, so layout
        // size and pointer bounds stay those of the unscaled image.
        ChatImagePreview(
            sourceUri,
            missingMediaResourcePath,
            stringResource(R.string.chat_viewer_image_cd),
            Modifier
                .fillMaxWidth()
                .graphicsLayer(
                    scaleX = scale.floatValue,
                    scaleY = scale.floatValue,
                    translationX = offsetX.floatValue,
                    translationY = offsetY.floatValue,
                    rotationZ = rotation.floatValue,
                ),
            ContentScale.Fit,
        )
    }
}

/*
 * Item helpers of the chat media viewer: a centered icon-and-text placeholder, the overlay text of
 * an item and the file path to share.
 */

/**
 * Centers a dimmed decorative icon above a dimmed, centered label, filling the page with 32 dp
 * side padding.
 */
@Composable
internal fun ChatMediaPlaceholder(
    vector: ImageVector,
    label: String,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(vector, contentDescription = null, tint = Color.White.copy(alpha = 0.75f))
        Spacer(Modifier.height(12.dp))
        Text(label, color = Color.White.copy(alpha = 0.84f), textAlign = TextAlign.Center)
    }
}

/**
 * Takes a non-blank caption first, then a non-blank file name; for caption "  " and fileName
 * "a.mp4" it gives "a.mp4", and it gives null when both are blank.
 */
internal fun ChatMediaViewerItem.overlayText(): String? {
    val caption = this.caption.takeUnless { it.isBlank() }
    if (caption != null) return caption
    return fileName?.takeUnless { it.isBlank() }
}

/**
 * Images fall back to previewPath when mediaPath is null, while video and voice give null without
 * mediaPath. The when covers every ChatMediaKind, so adding a kind will not compile until it is
 * handled here.
 */
internal fun ChatMediaViewerItem.sharePath(): String? {
    return when (kind) {
        ChatMediaKind.Image -> mediaPath ?: previewPath
        ChatMediaKind.Video -> mediaPath
        ChatMediaKind.Voice -> mediaPath
    }
}
