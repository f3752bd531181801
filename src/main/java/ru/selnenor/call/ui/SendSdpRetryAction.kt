/*
 * Sends an SDP message of the given signal type for a call, and ends the call with reason
 * signal_error when the send reports failure.
 */
package ru.selnenor.call.ui

import org.json.JSONObject

class SendSdpRetryAction(
    private val controller: CallSessionController,
    private val type: String,
    private val callId: String,
    private val sdpJson: JSONObject
) {
    suspend fun send() {
        val sent = controller.signalHandler.sendSignalSuspend(
            type = type,
            callId = callId,
            sdp = sdpJson.toString()
        )
        if (!sent) {
            controller.log.e("CallSession", "Failed to send $type after retry — ending call")
            controller.endCallInternal("signal_error")
        }
    }
}
