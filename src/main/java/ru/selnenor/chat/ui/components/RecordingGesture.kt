package ru.selnenor.chat.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Follows one touch on the composer while a voice message records, on the Initial pass so the
 * buttons underneath still get their own events. Dragging up past [lockThresholdPx] locks the
 * recording, dragging left past [cancelThresholdPx] cancels it, and lifting the finger sends it.
 * It reacts only while a recording runs and is not locked yet, at most once per touch; the state
 * is read through getters so a recording that starts mid-gesture (the long press on the record
 * button) is seen.
 */
internal suspend fun AwaitPointerEventScope.recordingGesture(
    lockCallback: () -> Unit,
    finishCallback: () -> Unit,
    lockThresholdPx: Float,
    cancelThresholdPx: Float,
    cancelCallback: () -> Unit,
    getRecordingNow: () -> Boolean,
    getLockedNow: () -> Boolean,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var handled = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // The touch ends without a callback when its pointer disappears from the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        val active = !handled && getRecordingNow() && !getLockedNow()
        if (change.pressed) {
            if (active) {
                val drag = change.position - down.position
                // Screen y grows downward, so an upward drag is negative. Lock is tested first, so
                // a diagonal drag past both thresholds locks.
                if (drag.y < -lockThresholdPx) {
                    handled = true
                    lockCallback()
                } else if (drag.x < -cancelThresholdPx) {
                    handled = true
                    cancelCallback()
                }
            }
        } else {
            if (active) finishCallback()
            return
        }
    }
}
