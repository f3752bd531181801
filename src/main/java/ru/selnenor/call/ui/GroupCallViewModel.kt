/*
 * Holds the state for a group call screen and drives one join attempt against a shared group call
 * controller that may already be connected. On creation it merges the controller's participants
 * with resolved member names, and maps the controller's connection states onto screen phases.
 * joinCall checks for a call in another room, then for an already connected call, and only then
 * asks the host to start or join and connects with the returned session. CallService is started
 * only after a successful connect and is stopped on hangup, disconnect or failure. If no
 * controller is available, joining fails at once and the control methods do nothing.
 */
package ru.selnenor.call.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.call.core.group.GroupCallConnectionState
import ru.selnenor.call.core.group.GroupCallController
import ru.selnenor.call.core.group.GroupCallJoinResult
import ru.selnenor.call.core.logging.CallCoreLogger

/**
 * LiveKit-backed group call screen state.
 *
 * One window per business room: joining another room while a call is active moves to
 * [GroupCallPhase.IN_OTHER_CALL] until the switch is confirmed or declined; reopening the active
 * call reattaches without reconnecting when [GroupCallController] is already connected.
 */
class GroupCallViewModel(
    private val appContext: Context,
    private val host: CallUiHost,
) : ViewModel() {
    companion object {
        private const val TAG = "GroupCallVM"
    }

    private val log: CallCoreLogger = host.logger
    /**
     * May be null; then no flows are collected in init, joinCall sets FAILED, and the control
     * methods return without acting.
     */
    private val controller = host.groupCallController()
    private val _uiState = MutableStateFlow(GroupCallUiState())
    val uiState: StateFlow<GroupCallUiState> = _uiState.asStateFlow()
    /**
     * Maps participant identity to display name; it stays empty until the host returns at least
     * one name.
     */
    private val memberNames = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Records whether this screen owns CallService, so stopFgs stops it only once.
     */
    private var fgsStarted = false
    /**
     * Set on the first joinCall and cleared only by leaveOtherCallAndJoin, so repeated calls to
     * joinCall (for example on recomposition) do nothing.
     */
    private var joinRequested = false

    init {
        if (controller != null) {
            viewModelScope.launch {
                // Fill in missing participant names from the resolved member directory.
                combine(controller.participants, memberNames) { participants, names ->
                    if (names.isEmpty()) participants
                    else participants.map { participant ->
                        if (participant.name.isBlank() || participant.name == participant.identity) {
                            // Example: identity "u7" with name "u7" and names {"u7" to "Member A"}
                            // becomes name "Member A". An identity missing from the map keeps its
                            // original name.
                            names[participant.identity]?.let { participant.copy(name = it) } ?: participant
                        } else {
                            participant
                        }
                    }
                }.collect { participants ->
                    _uiState.update { it.copy(participants = participants) }
                }
            }
            viewModelScope.launch {
                controller.connectionState.collect { conn ->
                    _uiState.update {
                        when (conn) {
                            // CONNECTED only promotes phases that are waiting on this call; a
                            // screen in IN_OTHER_CALL, ENDED or an error phase is left as it is.
                            GroupCallConnectionState.CONNECTED ->
                                if (it.phase == GroupCallPhase.ACTIVE ||
                                    it.phase == GroupCallPhase.RECONNECTING ||
                                    it.phase == GroupCallPhase.JOINING
                                ) it.copy(phase = GroupCallPhase.ACTIVE) else it
                            // While the switch prompt is shown, the controller's state belongs to
                            // the other call, so its reconnects must not replace the prompt.
                            GroupCallConnectionState.RECONNECTING ->
                                if (it.phase == GroupCallPhase.IN_OTHER_CALL) it
                                else it.copy(phase = GroupCallPhase.RECONNECTING)
                            // Only a DISCONNECTED outside IN_OTHER_CALL and JOINING ends the
                            // screen, and it carries the controller's end reason.
                            GroupCallConnectionState.DISCONNECTED ->
                                if (it.phase == GroupCallPhase.IN_OTHER_CALL ||
                                    it.phase == GroupCallPhase.JOINING
                                ) it
                                else it.copy(
                                    phase = GroupCallPhase.ENDED,
                                    endReason = controller.lastEndReason(),
                                )
                            // FAILED and IDLE end only a call that had reached ACTIVE or
                            // RECONNECTING; join errors are reported by joinCall itself.
                            GroupCallConnectionState.FAILED ->
                                if (it.phase == GroupCallPhase.ACTIVE ||
                                    it.phase == GroupCallPhase.RECONNECTING
                                ) it.copy(phase = GroupCallPhase.FAILED) else it
                            GroupCallConnectionState.IDLE ->
                                if (it.phase == GroupCallPhase.ACTIVE ||
                                    it.phase == GroupCallPhase.RECONNECTING
                                ) it.copy(phase = GroupCallPhase.ENDED) else it

                            GroupCallConnectionState.CONNECTING -> it
                        }
                    }
                    // Runs for every DISCONNECTED or FAILED, even when the phase was left
                    // unchanged; stopFgs does nothing unless this screen started the service.
                    if (conn == GroupCallConnectionState.DISCONNECTED ||
                        conn == GroupCallConnectionState.FAILED
                    ) stopFgs()
                }
            }
        }
    }

    fun activeRoom(): Room? = controller?.activeRoom()

    fun joinCall(roomId: String, callType: String, isStart: Boolean, chatTitle: String) {
        // The flag is set before the controller check, so a failed attempt is not retried until
        // leaveOtherCallAndJoin resets it.
        if (joinRequested) return
        joinRequested = true
        val gc = controller ?: run {
            log.w(TAG, "event=group_call_join_no_controller room_id=$roomId")
            _uiState.update { it.copy(phase = GroupCallPhase.FAILED) }
            return
        }
        // Name lookup runs alongside the join and never blocks it; the combine in init picks up
        // the names whenever they arrive.
        viewModelScope.launch {
            val names = host.resolveGroupMemberNames(roomId)
            if (names.isNotEmpty()) {
                memberNames.value = names
                log.i(TAG, "event=group_call_member_names_resolved room_id=$roomId count=${names.size}")
            }
        }
        val activeRoomId = gc.activeBusinessRoomId()
        // A null active room, or the same room, falls through to the reattach or join path. Any
        // other room stops here with joinRequested still set, so only leaveOtherCallAndJoin can
        // continue.
        if (activeRoomId != null && activeRoomId != roomId) {
            log.iNow(
                TAG,
                "event=group_call_reattach_mismatch active_room=$activeRoomId requested_room=$roomId",
            )
            _uiState.update {
                it.copy(
                    phase = GroupCallPhase.IN_OTHER_CALL,
                    otherCallTitle = gc.activeCallDisplayTitle(),
                )
            }
            return
        }
        // Reattach path: the controller already holds this room's live call, so the screen shows
        // it without reconnecting. It reads the current speaker route instead of forcing it on.
        if (gc.connectionState.value == GroupCallConnectionState.CONNECTED) {
            log.iNow(TAG, "event=group_call_screen_reattach room_id=$roomId")
            _uiState.update {
                it.copy(
                    phase = GroupCallPhase.ACTIVE,
                    isSpeakerOn = gc.isSpeakerphoneSelected(),
                )
            }
            // Marks the service as owned without starting it, so a later hangup or disconnect from
            // this screen stops it.
            fgsStarted = true
            return
        }
        log.iNow(
            TAG,
            "event=group_call_join_start room_id=$roomId type=$callType is_start=$isStart build_marker=2026-07-25-u12-groupcall-honesty-r2",
        )
        viewModelScope.launch {
            // isStart selects startGroupCall (which also passes callType) over joinGroupCall.
            when (
                val result = if (!isStart) host.joinGroupCall(roomId)
                             else host.startGroupCall(roomId, callType)
            ) {
                is GroupCallJoinResult.Joined -> {
                    val info = result.session
                    // callId is written before connecting because startFgs reads it from the
                    // state.
                    _uiState.update { it.copy(callId = info.callId) }
                    // Joins with the microphone on and the camera off. The phase becomes ACTIVE
                    // through the connectionState collector, not here.
                    val connected = gc.connect(
                        wsUrl = info.wsUrl,
                        token = info.token,
                        enableMicrophone = true,
                        enableCamera = false,
                        roomId = info.roomId,
                        roomTitle = chatTitle,
                        callType = callType,
                    )
                    // On success the speakerphone is turned on, but isSpeakerOn in the state is
                    // not set here.
                    if (connected) {
                        gc.setSpeakerphoneEnabled(true)
                        startFgs(chatTitle, callType, info.roomId)
                        log.iNow(
                            TAG,
                            "event=group_call_screen_connected call_id=${info.callId} participants=${info.participantUserIds.size} started=${info.started}",
                        )
                    } else {
                        _uiState.update { it.copy(phase = GroupCallPhase.FAILED) }
                    }
                }
                GroupCallJoinResult.Ended -> {
                    log.iNow(TAG, "event=group_call_join_gone room_id=$roomId")
                    _uiState.update { it.copy(phase = GroupCallPhase.CALL_ENDED_BEFORE_JOIN) }
                }
                GroupCallJoinResult.Full -> {
                    log.iNow(TAG, "event=group_call_join_full room_id=$roomId")
                    _uiState.update { it.copy(phase = GroupCallPhase.ROOM_FULL) }
                }
                GroupCallJoinResult.Busy -> {
                    log.iNow(TAG, "event=group_call_join_busy room_id=$roomId")
                    _uiState.update { it.copy(phase = GroupCallPhase.BUSY_IN_CALL) }
                }
                is GroupCallJoinResult.Unavailable -> {
                    log.w(TAG, "event=group_call_join_unavailable room_id=$roomId msg=${result.message}")
                    _uiState.update { it.copy(phase = GroupCallPhase.FAILED) }
                }
            }
        }
    }

    /**
     * Order matters here. The old call is torn down and the service stopped directly, because
     * fgsStarted is false for a screen that stopped at the mismatch check. Then the guard is
     * cleared and the phase set to JOINING. Both IN_OTHER_CALL and JOINING ignore DISCONNECTED, so
     * the old call's teardown cannot end this screen.
     */
    fun leaveOtherCallAndJoin(roomId: String, callType: String, isStart: Boolean, chatTitle: String) {
        log.iNow(TAG, "event=group_call_switch_confirmed requested_room=$roomId")
        controller?.disconnect()
        CallService.stop(appContext)
        joinRequested = false
        _uiState.update { it.copy(phase = GroupCallPhase.JOINING, otherCallTitle = "") }
        joinCall(roomId, callType, isStart, chatTitle)
    }

    /**
     * Only logs; the phase stays IN_OTHER_CALL, and the caller decides what to do next.
     */
    fun logSwitchDeclined() {
        log.iNow(TAG, "event=group_call_switch_declined")
    }

    /**
     * The target comes from isMuted, and the controller takes an enabled flag, so muting calls
     * setMicrophoneEnabled(false). This method does not write isMuted.
     */
    fun toggleMute() {
        val gc = controller ?: return
        val newMuted = !_uiState.value.isMuted
        viewModelScope.launch {
            if (gc.setMicrophoneEnabled(!newMuted)) {
                log.iNow(TAG, "event=group_call_mute_toggled muted=$newMuted")
            }
        }
    }

    /**
     * The camera state is not kept in uiState here; only a successful change is logged.
     */
    fun enableVideo() {
        val gc = controller ?: return
        viewModelScope.launch {
            if (gc.setCameraEnabled(true)) {
                log.iNow(TAG, "event=group_call_camera_toggled on=true")
            }
        }
    }

    fun disableVideo() {
        val gc = controller ?: return
        viewModelScope.launch {
            if (gc.setCameraEnabled(false)) {
                log.iNow(TAG, "event=group_call_camera_toggled on=false")
            }
        }
    }

    fun switchCamera() {
        controller?.switchCamera()
    }

    /**
     * Synchronous, unlike mute and camera: the state changes only when the controller reports that
     * the route change succeeded.
     */
    fun toggleSpeaker() {
        val gc = controller ?: return
        val newValue = !_uiState.value.isSpeakerOn
        if (gc.setSpeakerphoneEnabled(newValue)) {
            _uiState.update { it.copy(isSpeakerOn = newValue) }
        }
    }

    /**
     * Sets ENDED straight away instead of waiting for the collector. A later DISCONNECTED still
     * maps to ENDED and then also fills in the end reason.
     */
    fun hangup() {
        log.iNow(TAG, "event=group_call_hangup call_id=${_uiState.value.callId}")
        controller?.disconnect()
        stopFgs()
        _uiState.update { it.copy(phase = GroupCallPhase.ENDED) }
    }

    /**
     * Expects the Joined branch to have stored callId in the state before this is called.
     */
    private fun startFgs(chatTitle: String, callType: String, roomId: String) {
        CallService.start(
            context = appContext,
            callerName = chatTitle,
            callType = callType,
            callId = _uiState.value.callId,
            isGroup = true,
            roomId = roomId,
        )
        fgsStarted = true
    }

    /**
     * Safe to call any number of times; after the first stop the flag keeps later calls from
     * stopping the service again.
     */
    private fun stopFgs() {
        if (fgsStarted) {
            CallService.stop(appContext)
            fgsStarted = false
        }
    }
}
