package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

// Fires the reply callback if the swipe passed the trigger, then springs the bubble back.
internal suspend fun settleSwipeAndReply(
    offsetX: Animatable<Float, AnimationVector1D>,
    triggerPx: Float,
    onSwipeReply: () -> Unit,
    firedThreshold: MutableState<Boolean>,
) {
    // Checked before the spring-back, because after animateTo the offset is always 0 and no reply
    // would fire.
    if (offsetX.value <= -triggerPx) onSwipeReply()
    offsetX.animateTo(0f, spring(stiffness = 1500f))
    // Cleared only after the bubble is back, so the next swipe can vibrate again.
    firedThreshold.value = false
}
