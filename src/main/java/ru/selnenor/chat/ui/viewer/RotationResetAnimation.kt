/*
 * Animates the shared `rotation` state from `from` back to 0 over 180 ms, writing each frame's
 * value.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal class RotationResetAnimation(
    private val from: Float,
    private val rotation: MutableFloatState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the tween completes or the calling coroutine is cancelled.
        animate(
            initialValue = from,
            targetValue = 0f,
            animationSpec = tween(180)
        ) { value, _ ->
            rotation.floatValue = value
        }
    }
}
