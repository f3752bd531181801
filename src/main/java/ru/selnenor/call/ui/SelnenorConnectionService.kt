/*
 * Links Android Telecom's connection lifecycle to the app's own call session. Telecom asks the
 * service for a SessionConnection, which reads the call from the request extras, sets itself up as
 * a self-managed VoIP call and immediately starts watching the session controller. System actions
 * (answer, reject, disconnect, abort) are routed from there to the host or the session controller.
 * Session updates flow back to turn the connection active or to end it. Each route ends in finish,
 * which the finished flag guards so a connection is torn down once. All connections share one
 * coroutine scope, which is cancelled when the service is destroyed.
 */
package ru.selnenor.call.ui

import android.content.Intent
import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

/**
 * Telecom's [ConnectionService] for the self-managed PhoneAccount `selnenor_voip` that
 * [CallTelecomRegistrar] registers. When a call is added through that account
 * (`TelecomManager.addNewIncomingCall` / `placeCall`), Telecom asks here for a [Connection]: a
 * self-managed VoIP connection that shows the app's own incoming screen, hands the system's answer,
 * reject and disconnect (car kits, watches, another call taking the line) to the app's call flow,
 * and follows the 1:1 call session to ACTIVE and to its end.
 *
 * The request extras carry the call: [EXTRA_CALL_ID], [EXTRA_CALL_TYPE], [EXTRA_CALLER_NAME],
 * [EXTRA_PEER_ID], [EXTRA_ROOM_ID] (the same strings as [IncomingCallActivity]'s extras).
 */
class SelnenorConnectionService : ConnectionService() {
    /**
     * SupervisorJob keeps one connection's failing watcher from cancelling the others.
     * Main.immediate runs the collection and the Connection state changes it makes on the main
     * thread, without a re-dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * An incoming connection starts ringing at once; for a self-managed account Telecom then calls
     * onShowIncomingCallUi.
     */
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = SessionConnection(request, incoming = true).also { it.setRinging() }

    /**
     * An outgoing connection starts dialing and may have an empty callId until watchSession adopts
     * the server's id.
     */
    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = SessionConnection(request, incoming = false).also { it.setDialing() }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        log("event=telecom_incoming_connection_failed call_id=${request?.extras?.getString(EXTRA_CALL_ID).orEmpty()}")
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        log("event=telecom_outgoing_connection_failed")
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Lines are sent through the host's logger only while a host is registered; otherwise they are
     * dropped.
     */
    private fun log(message: String) {
        CallUiRuntime.hostOrNull()?.logger?.iNow(TAG, message)
    }

    /** One self-managed call; [incoming] tells whether the peer called us. */
    private inner class SessionConnection(request: ConnectionRequest?, private val incoming: Boolean) : Connection() {
        private val extras = request?.extras
        /**
         * A var, because an outgoing connection placed without an id takes one later in
         * watchSession.
         */
        private var callId = extras?.getString(EXTRA_CALL_ID).orEmpty()
        /**
         * A missing type defaults to "audio"; any value other than "video" gives an audio-only
         * video state below.
         */
        private val callType = extras?.getString(EXTRA_CALL_TYPE) ?: "audio"
        private val callerName = extras?.getString(EXTRA_CALLER_NAME).orEmpty()
        private val peerId = extras?.getString(EXTRA_PEER_ID).orEmpty()
        private val roomId = extras?.getString(EXTRA_ROOM_ID).orEmpty()
        private var watchJob: Job? = null
        private var finished = false

        init {
            connectionProperties = PROPERTY_SELF_MANAGED
            // Mute is the only capability set, so no hold or other controls are offered.
            connectionCapabilities = CAPABILITY_MUTE
            audioModeIsVoip = true
            videoState = if (callType == "video") VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
            // The request's address wins. Without one, an address is built from peerId, falling
            // back to callId. For example, peerId "" and callId "c1" give selnenor:c1.
            val address = request?.address ?: Uri.fromParts(URI_SCHEME, peerId.ifEmpty { callId }, null)
            setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
            if (callerName.isNotEmpty()) setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
            log("event=telecom_connection_created call_id=$callId incoming=$incoming type=$callType")
            // Watching starts in init, before Telecom receives the connection, so no session
            // update is missed.
            watchSession()
        }

        /** Self-managed calls show their own UI: the app's incoming-call screen. */
        override fun onShowIncomingCallUi() {
            // NEW_TASK is required to start an activity from a Service context.
            val intent = Intent(this@SelnenorConnectionService, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
                putExtra(IncomingCallActivity.EXTRA_CALLER_ID, peerId)
                putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
                putExtra(IncomingCallActivity.EXTRA_CALL_TYPE, callType)
                putExtra(IncomingCallActivity.EXTRA_CALL_ROOM_ID, roomId)
            }
            startActivity(intent)
        }

        /** Answer from the system: the same path as the incoming screen's accept (call screen accepts). */
        override fun onAnswer() {
            log("event=telecom_answer call_id=$callId")
            IncomingCallRingService.stop(this@SelnenorConnectionService)
            // Without a host there is no way to build the accepted-call intent, so the connection
            // ends with ERROR.
            val host = CallUiRuntime.hostOrNull() ?: return finish(DisconnectCause(DisconnectCause.ERROR))
            val payload = CallLaunchPayload(callId, peerId, callerName, callType, roomId)
            startActivity(host.buildAcceptedCallIntent(this@SelnenorConnectionService, payload))
        }

        override fun onReject() {
            log("event=telecom_reject call_id=$callId")
            IncomingCallRingService.stop(this@SelnenorConnectionService)
            val controller = CallUiRuntime.sessionControllerOrNull()
            // The controller handles the reject only when its active session is this same call;
            // otherwise the reject goes out over the signal handler below.
            if (controller != null && controller.isSessionActive() && controller.uiState.value.callId == callId) {
                controller.rejectCall(callId)
            } else if (callId.isNotEmpty()) {
                // No session yet: a one-shot socket carries the reject, as on the incoming screen.
                CallUiRuntime.hostOrNull()?.signalHandler()?.let { handler ->
                    handler.setOnConnected {
                        // The callback sends the reject once, then clears itself and disconnects.
                        // It is registered before connect() so it is in place when the connection
                        // comes up.
                        handler.sendSignal(type = "call_reject", callId = callId, reason = "rejected")
                        handler.setOnConnected(null)
                        handler.disconnect()
                    }
                    handler.connect()
                }
            }
            // The connection ends as REJECTED whichever branch ran, even when an empty callId
            // meant nothing was sent.
            finish(DisconnectCause(DisconnectCause.REJECTED))
        }

        override fun onDisconnect() {
            log("event=telecom_disconnect call_id=$callId")
            hangUpSession()
            finish(DisconnectCause(DisconnectCause.LOCAL))
        }

        override fun onAbort() {
            log("event=telecom_abort call_id=$callId")
            hangUpSession()
            finish(DisconnectCause(DisconnectCause.CANCELED))
        }

        private fun hangUpSession() {
            val controller = CallUiRuntime.sessionControllerOrNull() ?: return
            val current = controller.uiState.value.callId
            // An empty callId matches any active session. This covers an outgoing connection that
            // never learned its id.
            if (controller.isSessionActive() && (callId.isEmpty() || current == callId)) controller.hangup()
        }

        /**
         * Mirrors the session: ACTIVE makes the connection active, the end disconnects it with a
         * matching cause. An outgoing connection takes the call id the session gets from the server.
         */
        @OptIn(ExperimentalCoroutinesApi::class)
        private fun watchSession() {
            watchJob = scope.launch {
                // filterNotNull skips moments with no controller; flatMapLatest follows the
                // uiState of the current controller and drops the previous one.
                CallUiRuntime.sessionControllerState().filterNotNull().flatMapLatest { it.uiState }.collect { ui ->
                    if (callId.isEmpty() && !incoming && !ui.ended && ui.callId.isNotEmpty()) callId = ui.callId
                    if (callId.isEmpty() || ui.callId != callId) return@collect
                    // The ended case is checked first, so a final state that is also ACTIVE still
                    // disconnects. The STATE_ACTIVE check stops repeat setActive calls on later
                    // emissions.
                    when {
                        ui.ended -> finish(disconnectCause(ui.endReason))
                        ui.callState == CallState.ACTIVE && state != STATE_ACTIVE -> setActive()
                        else -> Unit
                    }
                }
            }
        }

        private fun finish(cause: DisconnectCause) {
            // finish can be reached from reject, disconnect, abort and the session's end; the flag
            // makes every call after the first a no-op.
            if (finished) return
            finished = true
            // Cancelling the watcher stops session updates from reaching a connection that is
            // being torn down.
            watchJob?.cancel()
            setDisconnected(cause)
            destroy()
            log("event=telecom_connection_ended call_id=$callId cause=${cause.code}")
        }
    }

    companion object {
        private const val TAG = "SelnenorConnectionService"
        private const val URI_SCHEME = "selnenor"
        const val EXTRA_CALL_ID = IncomingCallActivity.EXTRA_CALL_ID
        const val EXTRA_CALL_TYPE = IncomingCallActivity.EXTRA_CALL_TYPE
        const val EXTRA_CALLER_NAME = IncomingCallActivity.EXTRA_CALLER_NAME
        /**
         * The peer id is read from the caller-id extra key, so the connection's peer and the
         * incoming screen's caller use the same value.
         */
        const val EXTRA_PEER_ID = IncomingCallActivity.EXTRA_CALLER_ID
        const val EXTRA_ROOM_ID = IncomingCallActivity.EXTRA_CALL_ROOM_ID

        /** The session's end reason as Telecom's disconnect cause. */
        fun disconnectCause(reason: String): DisconnectCause = DisconnectCause(
            when (reason) {
                "rejected" -> DisconnectCause.REJECTED
                "missed" -> DisconnectCause.MISSED
                "busy" -> DisconnectCause.BUSY
                "hangup" -> DisconnectCause.LOCAL
                "remote_hangup" -> DisconnectCause.REMOTE
                "connection_lost", "no_connection", "error", "signal_error" -> DisconnectCause.ERROR
                else -> DisconnectCause.OTHER
            },
        )
    }
}
