/*
 * Tracks one pointer from its first down until it lifts or drops out of the event, adding up its
 * movement to tell a drag from a tap. Once the movement passes touch slop, each move is consumed
 * and snapped onto the shared offset animation, kept inside the root bounds. On release the offset
 * springs to the corner that nearestCorner picks. A gesture that never passed slop calls onTap
 * instead.
 */
package ru.selnenor.call.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Перетаскивание плавающего окна с прилипанием к ближайшему углу;
 * без сдвига дальше touchSlop жест считается тапом.
 */
private suspend fun AwaitPointerEventScope.detectCornerDrag(
    scope: CoroutineScope,
    corners: List<Offset>,
    onTap: () -> Unit,
    offset: Animatable<Offset, AnimationVector2D>,
    rootSize: IntSize,
    widthPx: Float,
    heightPx: Float,
) {
    // The down is taken even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Дельта жеста, по ней решается drag/тап.
    var gesture = Offset.Zero
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        // The loop ends once the tracked pointer is missing from the event or no longer pressed.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val delta = change.positionChange()
        gesture += delta
        // This latches, so moving back within slop later does not turn the gesture into a tap.
        if (!moved && gesture.getDistance() > viewConfiguration.touchSlop) moved = true
        if (moved) {
            change.consume()
            scope.launch {
                val next = offset.value + delta
                // Example: root width 1080 and window 300 give x in 0..780, and a window wider
                // than the root stays at 0.
                offset.snapTo(
                    Offset(
                        x = next.x.coerceIn(
                            0f,
                            (rootSize.width - widthPx).coerceAtLeast(0f),
                        ),
                        y = next.y.coerceIn(
                            0f,
                            (rootSize.height - heightPx).coerceAtLeast(0f),
                        ),
                    ),
                )
            }
        }
    }
    if (moved) {
        // With no corners, the window stays where it was released.
        if (corners.isNotEmpty()) {
            scope.launch {
                offset.animateTo(
                    nearestCorner(corners, offset.value),
                    spring(dampingRatio = 0.8f, stiffness = 700f),
                )
            }
        }
    } else {
        onTap()
    }
}
