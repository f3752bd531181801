/*
 * Applies one drag step to a swipe offset and flips a shared flag as the offset crosses the
 * trigger, so feedback fires once per crossing.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Moves the bubble by the drag delta (leftwards only) and vibrates once when the trigger is crossed.
internal suspend fun dragSwipeAndUpdateThreshold(
    offsetX: Animatable<Float, AnimationVector1D>,
    dx: Float,
    maxDragPx: Float,
    triggerPx: Float,
    haptic: HapticFeedback,
    firedThreshold: MutableState<Boolean>,
) {
    // Clamps to the range -maxDragPx..0: with maxDragPx 120, an offset of -110 plus a dx of -30
    // gives -120.
    val newOffset = (offsetX.value + dx).coerceIn(-maxDragPx, 0f)
    offsetX.snapTo(newOffset)
    if (!firedThreshold.value && offsetX.value <= -triggerPx) {
        firedThreshold.value = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    } else if (firedThreshold.value && offsetX.value > -triggerPx) {
        // Clearing the flag when the offset moves back lets a later crossing vibrate again.
        firedThreshold.value = false
    }
}
