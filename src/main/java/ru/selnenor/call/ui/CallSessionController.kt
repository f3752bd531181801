/*
 * Runs one voice or video call at a time, between the UI, WebRtcManager, CallSignalHandler, the
 * audio router and CallService. initiateCall and acceptCall both write the session meta and a
 * fresh CallUiState and arm a CONNECTING watchdog. They then set up WebRTC in a coroutine and send
 * their first signal only once the signal handler reports it is connected. Incoming signals flow
 * through handleSignal, which moves the call state and applies SDP and ICE. Local SDP and ICE come
 * back through callbacks and are sent as signals. Every ending path, local or remote, converges on
 * endCallInternal, which cancels all jobs, resets the per-call fields and tears down audio,
 * WebRTC, signaling and the service.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject
import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.audio.CallAudioRoute
import ru.selnenor.call.core.audio.CallAudioRouter
import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.call.core.model.CallSignal
import ru.selnenor.call.core.signaling.CallSignalHandler

/**
 * Owns per-call state.
 *
 * All mutable [_uiState] updates go through a CAS-style read-modify-write
 * ([MutableStateFlow.compareAndSet] via `update`).
 *
 * The [_activeSession] field carries the call meta (peer id, name, type, room).
 */
class CallSessionController(
    private val appContext: Context,
    internal val webRtcManager: WebRtcManager,
    internal val signalHandler: CallSignalHandler,
    private val host: CallUiHost,
) {
    internal val log: CallCoreLogger = host.logger
    private val audioRouter = CallAudioRouter(appContext, host.logger)
    internal val sounds = CallSoundPlayer(appContext, host.logger)
    internal val proximityLock = CallProximityLock(appContext, host.logger)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
     * runs launched code at once when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Internal so code in the same module that is given this controller can write it; every write
     * in this class goes through update.
     */
    internal val _uiState = MutableStateFlow(CallUiState())
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    /**
     * Null means no call is set up. initiateCall and acceptCall fill it, and endCallInternal
     * clears it. showIncomingCall leaves it untouched.
     */
    private val _activeSession = MutableStateFlow<ActiveCallSession?>(null)
    val activeSession: StateFlow<ActiveCallSession?> = _activeSession.asStateFlow()

    val remoteVideoTrack: StateFlow<VideoTrack?> = webRtcManager.remoteVideoTrack
    val localVideoTrack: StateFlow<VideoTrack?> = webRtcManager.localVideoTrackFlow
    val isFrontCamera: StateFlow<Boolean> = webRtcManager.isFrontCameraFlow

    private var connectionStateJob: Job? = null
    /**
     * Internal, not private, so module code that receives this controller can set it.
     * endCallInternal cancels and clears it together with the private jobs.
     */
    internal var disconnectedJob: Job? = null
    /**
     * Gates remote ICE candidates: until a call_offer or call_answer is applied, candidates queue
     * in pendingIceCandidates and are flushed right after setRemoteDescription. Both are reset in
     * endCallInternal.
     */
    private var remoteDescriptionSet = false
    private var pendingIceCandidates = mutableListOf<IceCandidate>()
    private var renegotiationWatchdog: Job? = null
    private var stateWatchdogJob: Job? = null
    private var durationTickerJob: Job? = null
    /**
     * Base from SystemClock.elapsedRealtime for the duration ticker; null makes the ticker loop
     * return.
     */
    internal var callStartElapsed: Long? = null
    internal var iceRestartAttempted = false

    /**
     * After showIncomingCall but before acceptCall this is false, because the session is still
     * null.
     */
    fun isSessionActive(): Boolean = _activeSession.value != null && !_uiState.value.ended

    init {
        log.iNow(TAG, "event=call_session_controller_init build_marker=2026-07-25-u14-i18n-r1")
        scope.launch {
            // Null emissions from the handler are skipped.
            signalHandler.incomingSignal.collect { signal ->
                signal?.let { handleSignal(it) }
            }
        }
        scope.launch {
            // Only a non-null track sets the flag; a null track does not turn isRemoteVideoOn off,
            // which is left to call_video_state.
            remoteVideoTrack.collect { track ->
                if (track != null) {
                    log.iNow(
                        TAG,
                        "event=call_remote_video_track_attached call_id=${_uiState.value.callId}",
                    )
                    // A track that arrives means the peer sends video (a video call from the start
                    // sends no call_video_state); call_video_state turns it off and on later.
                    _uiState.update { it.copy(isRemoteVideoOn = true) }
                }
            }
        }
        scope.launch {
            audioRouter.selectedRoute.collect { route ->
                val speakerOn = route == CallAudioRoute.SPEAKER
                // Returns the same instance when the flag already matches, so no new state is
                // built.
                _uiState.update { current ->
                    if (current.isSpeakerOn == speakerOn) {
                        current
                    } else {
                        current.copy(isSpeakerOn = speakerOn)
                    }
                }
            }
        }
        scope.launch {
            // distinctUntilChanged compares UiSnapshotInputs by data-class equality, so the side
            // effects below run once per distinct combination. Because the route is part of the
            // key, a route change alone re-runs the block.
            combine(
                _uiState,
                _activeSession,
                audioRouter.selectedRoute,
            ) { ui, session, route ->
                UiSnapshotInputs(
                    ui = ui,
                    hasSession = session != null,
                    route = route,
                )
            }
                .distinctUntilChanged()
                .collect { inputs ->
                    val ui = inputs.ui
                    // By now endCallInternal has released the proximity lock and stopped the
                    // service, so the ENDED emission must not touch them again.
                    if (ui.ended) return@collect
                    val backgrounded = host.isBackgrounded()
                    val active = ui.callState == CallState.CONNECTING || ui.callState == CallState.ACTIVE
                    // Example: an ACTIVE audio call in the foreground holds the lock; turning the
                    // camera on or sending the app to the background releases it.
                    proximityLock.update(active && !ui.isCameraOn && !backgrounded)
                    CallService.updateState(appContext, ui.callState.name)
                    // An outgoing call has callId "" until call_ringing arrives, so the host hears
                    // nothing about it until then.
                    if (ui.callId.isNotBlank()) {
                        if (inputs.hasSession) {
                            host.onCallUiChanged(ui)
                        }
                    }
                }
        }
    }

    fun initiateCall(calleeId: String, calleeName: String, callType: String, roomId: String) {
        log.iNow(TAG, "initiateCall: callee=$calleeId, name=$calleeName, type=$callType, room=$roomId")
        _activeSession.value = ActiveCallSession(
            calleeId = calleeId,
            calleeName = calleeName,
            callType = callType,
            roomId = roomId,
        )
        // callId starts blank and is filled from call_ringing or call_accept. The speaker defaults
        // on only for video calls.
        _uiState.update {
            it.copy(
                callId = "",
                callType = callType,
                otherUserName = calleeName,
                isOutgoing = true,
                callState = CallState.CONNECTING,
                isCameraOn = callType == "video",
                isRemoteVideoOn = false,
                isMuted = false,
                isSpeakerOn = callType == "video",
                callDuration = 0L,
                callConnectedAtMillis = 0L,
                ended = false,
                endReason = "",
            )
        }
        // If nothing moves the state on within CONNECTING_WATCHDOG_MS, the call ends with
        // "no_connection".
        armStateWatchdog(CallState.CONNECTING)
        scope.launch {
            try {
                initializeWebRtcSuspend(callType)

                // One-shot callback: it clears itself after sending, so a later reconnect of the
                // signal handler does not resend call_initiate.
                signalHandler.setOnConnected {
                    log.iNow(TAG, "SignalHandler connected, sending call_initiate")
                    signalHandler.sendSignal(
                        type = "call_initiate",
                        callId = "",
                        calleeId = calleeId,
                        callType = callType,
                        roomId = roomId,
                    )
                    signalHandler.setOnConnected(null)
                }

                // Connect runs after the callback is registered, so the first successful
                // connection triggers it.
                signalHandler.connect()
            } catch (e: Exception) {
                log.e(TAG, "Failed to initiate call: ${e.message}")
                // Any failure during setup, including the ICE server fetch, tears the whole call
                // down with reason "error".
                endCallInternal("error")
            }
        }
    }

    /**
     * Only updates the UI. It creates no session, starts no WebRTC and arms no watchdog, and it
     * leaves callDuration and callConnectedAtMillis as they were.
     */
    fun showIncomingCall(callId: String, callType: String, callerName: String) {
        _uiState.update {
            it.copy(
                callId = callId,
                callType = callType,
                otherUserName = callerName,
                isOutgoing = false,
                callState = CallState.INCOMING,
                isCameraOn = callType == "video",
                isRemoteVideoOn = false,
                isMuted = false,
                isSpeakerOn = callType == "video",
                ended = false,
                endReason = "",
            )
        }
    }

    fun acceptCall(
        callId: String,
        callType: String,
        callerName: String,
        peerId: String = "",
        roomId: String = "",
    ) {
        log.iNow(TAG, "acceptCall: id=$callId, type=$callType, caller=$callerName")
        // On this side the callee fields hold the caller; peerId and roomId default to empty
        // strings.
        _activeSession.value = ActiveCallSession(
            calleeId = peerId,
            calleeName = callerName,
            callType = callType,
            roomId = roomId,
        )
        _uiState.update {
            it.copy(
                callId = callId,
                callType = callType,
                otherUserName = callerName,
                isOutgoing = false,
                callState = CallState.CONNECTING,
                isCameraOn = callType == "video",
                isRemoteVideoOn = false,
                isMuted = false,
                isSpeakerOn = callType == "video",
                callDuration = 0L,
                callConnectedAtMillis = 0L,
                ended = false,
                endReason = "",
            )
        }
        armStateWatchdog(CallState.CONNECTING)
        scope.launch {
            try {
                initializeWebRtcSuspend(callType)

                // call_accept goes out once the signal connection is up, then the callback clears
                // itself.
                signalHandler.setOnConnected {
                    signalHandler.sendSignal("call_accept", callId)
                    signalHandler.setOnConnected(null)
                }

                signalHandler.connect()
            } catch (e: Exception) {
                log.e(TAG, "Failed to accept call: ${e.message}")
                endCallInternal("error")
            }
        }
    }

    fun rejectCall(callId: String) {
        // Uses the callId passed in, not the one in the UI state, then tears down locally with
        // "rejected".
        signalHandler.sendSignal(type = "call_reject", callId = callId, reason = "rejected")
        endCallInternal("rejected")
    }

    fun hangup() {
        val callId = _uiState.value.callId
        // An outgoing call that has not reached call_ringing has no callId, so it only tears down
        // locally without telling the peer.
        if (callId.isNotEmpty()) {
            signalHandler.sendSignal(type = "call_hangup", callId = callId, reason = "hangup")
        }
        endCallInternal("hangup")
    }

    fun toggleMute() {
        // The value returned by webRtcManager is taken as the new mute state.
        val isMuted = webRtcManager.toggleMute()
        _uiState.update { it.copy(isMuted = isMuted) }
    }

    fun toggleSpeaker() {
        val newSpeakerState = !_uiState.value.isSpeakerOn
        // The UI flag changes only if the router applied the route. The selectedRoute collector
        // may also update it afterwards.
        val applied = audioRouter.setSpeakerphone(newSpeakerState)
        if (applied) {
            _uiState.update { it.copy(isSpeakerOn = newSpeakerState) }
        }
        log.iNow(TAG, "event=call_speaker_toggled on=$newSpeakerState")
    }

    /**
     * Включает локальную камеру в активном аудио-звонке и запускает
     * renegotiation — новый offer с m-line=video пролетает на peer.
     */
    fun enableVideo() {
        if (_uiState.value.isCameraOn) return
        // Adding a first local video track needs an SDP renegotiation, which can only start from
        // STABLE. When a track already exists, this check is skipped.
        if (!webRtcManager.hasLocalVideo()) {
            // renegotiation только из stable состояния; иначе скип
            if (webRtcManager.signalingState() != PeerConnection.SignalingState.STABLE) {
                log.iNow(
                    TAG,
                    "event=call_video_enable_skipped reason=not_stable state=${webRtcManager.signalingState()}",
                )
                return
            }
        }
        // The returned flag decides whether a new offer is started.
        val offered = webRtcManager.enableLocalVideo()
        _uiState.update { it.copy(isCameraOn = true) }
        log.iNow(TAG, "event=call_video_enabled renegotiation=$offered")
        if (offered) {
            startRenegotiation()
        }
        // The peer is told via call_video_state whether or not a renegotiation was needed.
        sendVideoState(on = true)
        audioRouter.autoSpeakerForVideo()
    }

    /** Выключает локальную камеру (стоп захвата + signaling video=false). */
    fun disableVideo() {
        if (!_uiState.value.isCameraOn) return
        webRtcManager.disableLocalVideo()
        _uiState.update { it.copy(isCameraOn = false) }
        log.iNow(TAG, "event=call_video_disabled")
        sendVideoState(on = false)
    }

    /**
     * Does nothing while callId is empty; otherwise sends with the suspending variant in a new
     * coroutine.
     */
    private fun sendVideoState(on: Boolean) {
        val callId = _uiState.value.callId
        if (callId.isEmpty()) return
        scope.launch {
            signalHandler.sendSignalSuspend(type = "call_video_state", callId = callId, reason = if (on) "on" else "off")
        }
    }

    fun switchCamera() {
        webRtcManager.switchCamera()
    }

    private fun startRenegotiation() {
        log.iNow(TAG, "event=call_renegotiation_offer_start call_id=${_uiState.value.callId}")
        // The resulting local description reaches setOnLocalDescription, which sends it as
        // call_offer.
        webRtcManager.createOffer()
        renegotiationWatchdog?.cancel()
        // If no answer is applied within 6 s, the connection is still in HAVE_LOCAL_OFFER and the
        // offer is rolled back to STABLE, so a later enableVideo passes its stable check. A
        // received call_answer cancels this job.
        renegotiationWatchdog = scope.launch {
            delay(6000L)
            if (webRtcManager.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                log.iNow(
                    TAG,
                    "event=call_renegotiation_timeout action=rollback call_id=${_uiState.value.callId}",
                )
                webRtcManager.rollbackLocalDescription()
            }
        }
    }

    fun getEglBase(): EglBase = webRtcManager.eglBase

    /**
     * Order matters: the peer connection needs the fetched ICE servers, and callbacks are
     * registered before local media start, so the first local candidates and descriptions are
     * caught.
     */
    private suspend fun initializeWebRtcSuspend(callType: String) {
        webRtcManager.initialize()
        audioRouter.start(callType)
        val iceServers = host.fetchIceServers()
        log.iNow(
            TAG,
            "event=call_ice_config_loaded count=${iceServers.size} summary=${summarizeIceServers(iceServers)}",
        )
        webRtcManager.createPeerConnection(iceServers)
        webRtcManager.setOnIceCandidate { candidate ->
            log.d(TAG, "event=call_local_ice_candidate ${describeIceCandidate(candidate)}")
            // callId is read when each candidate fires; candidates produced while it is still
            // empty are dropped, not queued.
            val callId = _uiState.value.callId
            if (callId.isNotEmpty()) {
                val candidateJson = JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }
                scope.launch {
                    signalHandler.sendSignalSuspend(
                        type = "call_ice_candidate",
                        callId = callId,
                        candidate = candidateJson.toString(),
                    )
                }
            }
        }
        webRtcManager.setOnLocalDescription { sdp ->
            val callId = _uiState.value.callId
            log.iNow(
                TAG,
                "onLocalDescription: type=${sdp.type}, callId=$callId, " +
                    "signalConnected=${signalHandler.isConnected()}",
            )
            // An empty callId means the description is only logged, not sent.
            if (callId.isNotEmpty()) {
                val sdpJson = JSONObject().apply {
                    put("type", sdp.type.canonicalForm())
                    put("sdp", sdp.description)
                }
                // OFFER becomes call_offer; any other SDP type is sent as call_answer.
                val type = if (sdp.type == SessionDescription.Type.OFFER) "call_offer" else "call_answer"
                log.iNow(TAG, "Sending $type via signalHandler (suspend)")
                scope.launch {
                    signalHandler.sendSignalSuspend(type = type, callId = callId, sdp = sdpJson.toString())
                }
            } else {
                log.e(TAG, "onLocalDescription: callId is EMPTY, cannot send ${sdp.type}")
            }
        }

        webRtcManager.setOnError { error ->
            log.e(TAG, "WebRTC error: $error")
        }

        webRtcManager.startLocalAudio()
        if (callType == "video") {
            webRtcManager.startLocalVideo()
        }

        // CallService стартует сразу на старте WebRTC init, не ждёт ICE-connected
        val snap = _activeSession.value
        // With no active session, roomId and peerId are passed as empty strings.
        CallService.start(
            context = appContext,
            callerName = _uiState.value.otherUserName,
            callType = callType,
            callId = _uiState.value.callId,
            roomId = snap?.roomId ?: "",
            peerId = snap?.calleeId ?: "",
        )

        // The previous watcher is cancelled so only one watches the connection state at a time.
        connectionStateJob?.cancel()
        // Connection state drives the call timer, the ringback stop, the reconnect window and the
        // single ICE restart (ConnectionStateWatcher).
        connectionStateJob = scope.launch { ConnectionStateWatcher(this@CallSessionController).watch() }
        log.iNow(
            TAG,
            "event=call_webrtc_ready call_id=${_uiState.value.callId} type=$callType",
        )
    }

    private fun summarizeIceServers(servers: List<PeerConnection.IceServer>): String {
        // Logs only kinds, counts and whether a username exists. For example, URLs
        // turn:a?transport=tcp, turn:b and stun:c with a username give
        // "kinds=turn_tcp,turn,stun,url_count=3,has_auth=true". Several servers are joined with
        // "|".
        return servers.joinToString("|") { server ->
            val kinds = server.urls.map { url ->
                when {
                    url.startsWith("turns:") -> "turns"
                    url.startsWith("turn:") && url.contains("transport=tcp") -> "turn_tcp"
                    url.startsWith("turn:") -> "turn"
                    url.startsWith("stun:") -> "stun"
                    else -> "other"
                }
            }.distinct().joinToString(",")
            "kinds=$kinds,url_count=${server.urls.size},has_auth=${!server.username.isNullOrEmpty()}"
        }
    }

    private fun describeIceCandidate(candidate: IceCandidate): String {
        val sdp = candidate.sdp
        val candidateType = when {
            sdp.contains(" typ relay") -> "relay"
            sdp.contains(" typ srflx") -> "srflx"
            sdp.contains(" typ host") -> "host"
            else -> "unknown"
        }
        val protocol = when {
            sdp.contains(" tcp ", ignoreCase = true) || sdp.contains("transport=tcp", ignoreCase = true) -> "tcp"
            sdp.contains(" udp ", ignoreCase = true) || sdp.contains("transport=udp", ignoreCase = true) -> "udp"
            else -> "unknown"
        }
        return "type=$candidateType protocol=$protocol mid=${candidate.sdpMid ?: "unknown"} mline=${candidate.sdpMLineIndex}"
    }

    /**
     * CallSignalHandler собирает candidate/sdp/envelope-поля, CallSession
     * используем только decode + state mutate.
     */
    internal fun handleSignal(signal: CallSignal) {
        val callId = _uiState.value.callId
        // A signal is dropped only when both call ids are non-empty and differ. call_ringing is
        // exempt, since it is the signal that assigns the callId.
        if (callId.isNotEmpty() &&
            signal.callId.isNotEmpty() &&
            signal.callId != callId &&
            signal.type != "call_ringing"
        ) {
            log.iNow(
                TAG,
                "event=call_signal_ignored_foreign_call current_call_id=$callId " +
                    "signal_call_id=${signal.callId} type=${signal.type}",
            )
            return
        }
        log.d(TAG, "handleSignal: ${signal.type}, callId=${signal.callId}")
        when (signal.type) {
            "call_ringing" -> {
                // Ringing takes its callId from the signal, re-arms the watchdog for
                // RINGING_WATCHDOG_MS (ending as "missed") and starts the ringback tone.
                _uiState.update {
                    it.copy(callId = signal.callId, callState = CallState.RINGING, ended = false, endReason = "")
                }
                armStateWatchdog(CallState.RINGING)
                sounds.startRingback()
            }
            "call_busy" -> {
                endCallInternal("busy")
            }
            "call_accept" -> {
                _uiState.update {
                    it.copy(
                        callId = signal.callId.ifEmpty { it.callId },
                        callState = CallState.CONNECTING,
                        ended = false,
                        endReason = "",
                    )
                }
                armStateWatchdog(CallState.CONNECTING)
                log.iNow(TAG, "Call accepted, ensuring WS before creating offer (callId=${_uiState.value.callId})")

                // Перед созданием offer проверяем, что WS жив, иначе endCallInternal("signal_error").
                scope.launch {
                    // The caller side creates the offer only after the signal link is confirmed;
                    // otherwise the call ends as "signal_error".
                    val ok = signalHandler.ensureConnected()
                    if (!ok) {
                        log.e(TAG, "WS dead when trying to create offer after call_accept")
                        endCallInternal("signal_error")
                        return@launch
                    }
                    // The offer reaches the peer through setOnLocalDescription as call_offer.
                    webRtcManager.createOffer()
                }
            }
            "call_reject" -> {
                endCallInternal("rejected")
            }
            "call_hangup" -> {
                // The peer's reason is kept; an empty one becomes "remote_hangup".
                endCallInternal(signal.reason.ifEmpty { "remote_hangup" })
            }
            "call_offer" -> {
                try {
                    // Only the "sdp" field is read; the type is fixed to OFFER. On a parse or
                    // apply error the call is not ended, only logged.
                    val sdpJson = JSONObject(signal.sdp)
                    val sdp = SessionDescription(
                        SessionDescription.Type.OFFER,
                        sdpJson.getString("sdp"),
                    )
                    webRtcManager.setRemoteDescription(sdp)
                    remoteDescriptionSet = true

                    // Candidates buffered before the remote description are applied now, and the
                    // queue is emptied.
                    for (candidate in pendingIceCandidates) {
                        webRtcManager.addIceCandidate(candidate)
                    }
                    pendingIceCandidates.clear()

                    // The answer goes back through setOnLocalDescription as call_answer.
                    webRtcManager.createAnswer()
                } catch (e: Exception) {
                    log.e(TAG, "Error processing offer: ${e.message}")
                }
            }
            "call_answer" -> {
                try {
                    val sdpJson = JSONObject(signal.sdp)
                    val sdp = SessionDescription(
                        SessionDescription.Type.ANSWER,
                        sdpJson.getString("sdp"),
                    )
                    webRtcManager.setRemoteDescription(sdp)
                    remoteDescriptionSet = true
                    // Answer received: the renegotiation watchdog is no longer needed.
                    renegotiationWatchdog?.cancel()
                    renegotiationWatchdog = null

                    for (candidate in pendingIceCandidates) {
                        webRtcManager.addIceCandidate(candidate)
                    }
                    pendingIceCandidates.clear()
                } catch (e: Exception) {
                    log.e(TAG, "Error processing answer: ${e.message}")
                }
            }
            "call_ice_candidate" -> {
                try {
                    // A missing sdpMid, sdpMLineIndex or candidate field throws and is only
                    // logged.
                    val candidateJson = JSONObject(signal.candidate)
                    val candidate = IceCandidate(
                        candidateJson.getString("sdpMid"),
                        candidateJson.getInt("sdpMLineIndex"),
                        candidateJson.getString("candidate"),
                    )

                    if (!remoteDescriptionSet) {
                        pendingIceCandidates.add(candidate)
                        log.i(TAG, "event=call_remote_ice_candidate_buffered call_id=${_uiState.value.callId}")
                    } else {
                        webRtcManager.addIceCandidate(candidate)
                    }
                } catch (e: Exception) {
                    log.e(TAG, "Error processing ICE candidate: ${e.message}")
                }
            }
            "call_video_state" -> {
                // Any reason other than "on", including an empty one, counts as video off.
                val on = signal.reason == "on"
                log.iNow(TAG, "event=call_remote_video_state on=$on call_id=${signal.callId}")
                _uiState.update { it.copy(isRemoteVideoOn = on) }
            }
            "call_missed" -> {
                endCallInternal("missed")
            }
        }
    }

    /**
     * Ends the call for any reason; local and remote ends all land here. Jobs are cancelled first,
     * so no watchdog or ticker fires during teardown.
     */
    internal fun endCallInternal(reason: String) {
        log.iNow(TAG, "endCall: reason=$reason, callId=${_uiState.value.callId}")
        connectionStateJob?.cancel()
        connectionStateJob = null
        disconnectedJob?.cancel()
        disconnectedJob = null
        renegotiationWatchdog?.cancel()
        renegotiationWatchdog = null
        stateWatchdogJob?.cancel()
        stateWatchdogJob = null
        durationTickerJob?.cancel()
        durationTickerJob = null
        callStartElapsed = null
        sounds.stopAll()
        proximityLock.update(false)

        val callId = _uiState.value.callId
        // For these two reasons the peer is told here; hangup and rejectCall send their own signal
        // before calling this, and the other reasons come from the peer.
        if (callId.isNotEmpty() && (reason == "connection_lost" || reason == "no_connection")) {
            signalHandler.sendSignal(type = "call_hangup", callId = callId, reason = reason)
        }

        _activeSession.value = null
        // The ENDED state is published before the WebRTC and signal teardown; the snapshot
        // collector ignores it because ended is true.
        _uiState.update {
            it.copy(callState = CallState.ENDED, ended = true, endReason = reason)
        }
        // Per-call negotiation state is reset so the next call starts with an empty ICE queue and
        // may try one ICE restart again.
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        iceRestartAttempted = false
        audioRouter.stop()
        webRtcManager.dispose()
        signalHandler.disconnect()
        CallService.stop(appContext)
    }

    /**
     * Arming always replaces the previous watchdog. Only RINGING and CONNECTING get a timer; any
     * other state, such as ACTIVE, just disarms it.
     */
    internal fun armStateWatchdog(state: CallState?) {
        stateWatchdogJob?.cancel()
        // Example: call_ringing arms 45 s and ends as "missed"; a later call_accept re-arms for 10
        // s, which ends as "no_connection".
        stateWatchdogJob = when (state) {
            CallState.RINGING -> scope.launch {
                delay(RINGING_WATCHDOG_MS)
                log.iNow(TAG, "event=call_watchdog_fired phase=ringing call_id=${_uiState.value.callId}")
                endCallInternal("missed")
            }
            CallState.CONNECTING -> scope.launch {
                delay(CONNECTING_WATCHDOG_MS)
                log.iNow(TAG, "event=call_watchdog_fired phase=connecting call_id=${_uiState.value.callId}")
                // Because the reason is "no_connection", endCallInternal also sends call_hangup to
                // the peer.
                endCallInternal("no_connection")
            }
            else -> null
        }
    }

    internal fun startDurationTicker() {
        durationTickerJob?.cancel()
        // Reads callStartElapsed on every tick and stops when it is null. Example: a start of
        // 100000 and a now of 165500 gives 65 s, since integer division floors.
        durationTickerJob = scope.launch {
            while (true) {
                val start = callStartElapsed ?: return@launch
                val seconds = (SystemClock.elapsedRealtime() - start) / 1000
                _uiState.update { it.copy(callDuration = seconds) }
                delay(1000L)
            }
        }
    }

    /**
     * Key for distinctUntilChanged in the snapshot collector; equality covers all three fields.
     */
    private data class UiSnapshotInputs(
        val ui: CallUiState,
        val hasSession: Boolean,
        val route: CallAudioRoute?,
    )

    companion object {
        private const val TAG = "CallSession"
        /**
         * Ringing lasts up to 45 s and connecting up to 10 s before the watchdog ends the call.
         */
        private const val RINGING_WATCHDOG_MS = 45_000L
        private const val CONNECTING_WATCHDOG_MS = 10_000L
    }
}
