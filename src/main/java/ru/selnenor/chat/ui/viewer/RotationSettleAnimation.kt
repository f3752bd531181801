/*
 * Animates the shared `rotation` state from `current` to `nearest` over 180 ms, writing each
 * frame's value.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal class RotationSettleAnimation(
    private val current: Float,
    private val nearest: Float,
    private val rotation: MutableFloatState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the tween finishes; cancelling the coroutine stops it at the angle
        // reached so far.
        animate(
            initialValue = current,
            targetValue = nearest,
            animationSpec = tween(180)
        ) { value, _ ->
            rotation.floatValue = value
        }
    }
}
