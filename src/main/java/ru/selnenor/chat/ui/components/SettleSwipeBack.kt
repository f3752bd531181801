/*
 * Animates a swiped bubble back to zero offset and then clears the threshold flag.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

// Springs the bubble back without replying.
internal suspend fun settleSwipeBack(
    offsetX: Animatable<Float, AnimationVector1D>,
    firedThreshold: MutableState<Boolean>,
) {
    offsetX.animateTo(0f, spring(stiffness = 1500f))
    // This runs only after animateTo returns, once the spring has finished.
    firedThreshold.value = false
}
