/*
 * Sends one ICE candidate as a call_ice_candidate signal, with the candidate JSON serialized to a
 * string; the send result is not checked.
 */
package ru.selnenor.call.ui

import org.json.JSONObject

class SendIceCandidateAction(
    private val controller: CallSessionController,
    private val callId: String,
    private val candidateJson: JSONObject
) {
    suspend fun send() {
        controller.signalHandler.sendSignalSuspend(
            type = "call_ice_candidate",
            callId = callId,
            candidate = candidateJson.toString()
        )
    }
}
