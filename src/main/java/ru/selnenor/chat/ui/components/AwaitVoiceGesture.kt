package ru.selnenor.chat.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Отслеживает жест voice-кнопки от нажатия до отпускания на Initial pass.
 *
 * Смещение считается от точки первого нажатия: если палец уходит вверх дальше [lockDriftPx],
 * запись защёлкивается; если влево дальше [cancelDriftPx] — отменяется. При отпускании запись
 * завершается, а если отпускание уже потреблено — защёлкивается. Реакция только пока запись
 * идёт и ещё не защёлкнута, и не более одного раза за жест.
 */
internal suspend fun AwaitPointerEventScope.awaitVoiceGesture(
    trackIsRecording: State<Boolean>,
    trackIsLocked: State<Boolean>,
    trackLock: State<() -> Unit>,
    trackCancel: State<() -> Unit>,
    trackFinish: State<() -> Unit>,
    lockDriftPx: Float,
    cancelDriftPx: Float,
) {
    // requireUnconsumed is false, so the gesture is tracked even when another handler has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dropped = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // If the original pointer is missing from an event, tracking ends with no callback.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.pressed) {
            if (!dropped && trackIsRecording.value && !trackIsLocked.value) {
                val drag = change.position - down.position
                // Screen y grows downward, so upward drift is negative. Lock is tested first, so a
                // drag past both thresholds locks.
                if (drag.y < -lockDriftPx) {
                    dropped = true
                    trackLock.value()
                } else if (drag.x < -cancelDriftPx) {
                    dropped = true
                    trackCancel.value()
                }
            }
        } else {
            if (!dropped && trackIsRecording.value && !trackIsLocked.value) {
                if (change.isConsumed) trackLock.value() else trackFinish.value()
            }
            return
        }
    }
}
