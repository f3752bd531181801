/*
 * Turns pointer input on a viewed image into rotation, scale and pan, written straight into the
 * shared float states, and then settles the rotation to a whole quarter turn. A gesture begins at
 * the first finger down and reads Main-pass events in a loop until no finger is pressed. Two or
 * more fingers zoom, rotate and pan. A single finger pans only once the image is zoomed or
 * rotated. After release, any off-angle rotation is animated in `coroutineScope`, and the job is
 * kept in `snapJob` so that the next gesture can cancel it.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChatMediaImageGestureHandler(
    private val resetTransform: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val snapJob: MutableState<Job?>,
    private val rotation: MutableFloatState,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) {
    /** Follows one gesture from the first finger down until every finger is up. */
    suspend fun AwaitPointerEventScope.handleGesture() {
        awaitFirstDown(requireUnconsumed = false)
        // Stops a settle animation that is still running, so that it does not keep writing
        // `rotation` while the fingers are moving it.
        snapJob.value?.cancel()
        var event = awaitPointerEvent(PointerEventPass.Main)
        while (true) {
            val pressedCount = event.changes.count { it.pressed }
            if (pressedCount >= 2) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                val rotationDelta = event.calculateRotation()
                val nextRotation = rotation.floatValue + rotationDelta
                rotation.floatValue = nextRotation
                // Zoom multiplies the current scale and is held in 1..5; for example, 4.5 × 1.2 =
                // 5.4 becomes 5.
                val nextScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                // The rotation has already been updated, so the reset happens only when this event
                // and all earlier ones left it at exactly 0 and the scale is nearly 1.
                if (nextScale <= 1.02f && rotation.floatValue == 0f) {
                    resetTransform()
                } else {
                    scale.floatValue = nextScale
                    // Between scale 1.0 and 1.05 with no rotation, the image stays centred and pan
                    // is ignored.
                    if (scale.floatValue > 1.05f || rotation.floatValue != 0f) {
                        offsetX.floatValue = offsetX.floatValue + pan.x
                        offsetY.floatValue = offsetY.floatValue + pan.y
                    }
                }
                // Consuming every change keeps the multi-touch gesture away from other pointer
                // handlers.
                event.changes.forEach { it.consume() }
            } else if (pressedCount == 1) {
                // At rest scale, a one-finger drag is left unconsumed, so other handlers can still
                // receive it.
                if (scale.floatValue > 1.05f || rotation.floatValue != 0f) {
                    val pan = event.calculatePan()
                    offsetX.floatValue = offsetX.floatValue + pan.x
                    offsetY.floatValue = offsetY.floatValue + pan.y
                    event.changes.forEach { it.consume() }
                }
            }
            // The loop ends only when every pointer in the event is released.
            if (event.changes.none { it.pressed }) break
            event = awaitPointerEvent(PointerEventPass.Main)
        }
        // Snap the rotation to the nearest multiple of 90 degrees
        val currentRotation = rotation.floatValue
        // Rounds to the nearest multiple of 90, with ties going to the even multiple. For example,
        // 130/90 ≈ 1.44 gives 90, -50/90 ≈ -0.56 gives -90, and 135/90 = 1.5 gives 180.
        val nearestNinety = (kotlin.math.round(currentRotation / 90f) * 90f)
        if (nearestNinety != currentRotation) {
            // The job is stored so that the next gesture's first down can cancel it midway.
            snapJob.value = coroutineScope.launch {
                RotationSettleAnimation(
                    current = currentRotation,
                    nearest = nearestNinety,
                    rotation = rotation
                )(this)
            }
        }
    }
}
