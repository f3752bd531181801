/*
 * String constants naming call wake outcomes and the start of a signaling reconnect, as lowercase
 * snake-case event identifiers.
 */
package ru.selnenor.call.core

object CallEventNames {
    const val CALL_WAKE_STARTED = "call_wake_started"
    const val CALL_WAKE_SUCCEEDED = "call_wake_succeeded"
    const val CALL_WAKE_FAILED = "call_wake_failed"
    const val CALL_SIGNALING_RECONNECT_STARTED = "call_signaling_reconnect_started"
}
