/*
 * These are the wire values for CallSignal.type. Each starts with call_, the prefix
 * parseCallSignalMessage requires before it accepts a message.
 */
package ru.selnenor.call.core.model

object CallSignalTypes {
    const val OFFER = "call_offer"
    const val ANSWER = "call_answer"
    const val ICE_CANDIDATE = "call_ice_candidate"
    const val ACCEPT = "call_accept"
    const val HANGUP = "call_hangup"
    const val REJECT = "call_reject"
    const val CANCEL = "call_cancel"
    const val MISSED = "call_missed"
    const val VIDEO_STATE = "call_video_state"
}
