/*
 * Wraps one LiveKit Room at a time for a group call and publishes the connection state and a
 * snapshot of participants as StateFlows. connect creates the room, starts a coroutine that
 * collects its events, connects, and then turns on the microphone and camera if asked. Each room
 * event either moves the state or rebuilds the participant list from the room. The mic, camera and
 * speaker methods act on the current room and return false or do nothing when there is none.
 * releaseRoom is the one teardown path and is shared by connect, disconnect and a failed connect.
 */
package ru.selnenor.call.core.group

import android.content.Context

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.selnenor.call.core.audio.pickAudioSwitchTarget
import ru.selnenor.call.core.logging.CallCoreLogger

/**
 * Обёртка вокруг LiveKit Room: connect/disconnect, mic/cam, speakerphone.
 */
class GroupCallController(
    context: Context,
    private val logger: CallCoreLogger,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failing event collector or camera poll from cancelling the other
     * coroutines. Main.immediate runs room events and refreshes on the main thread, without a
     * redispatch when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * connect replaces this and releaseRoom sets it to null. Suspending methods capture it first
     * and check it with === afterwards, so they do not publish participants from a room that has
     * since been replaced.
     */
    private var room: Room? = null
    private var eventsJob: Job? = null

    private val _connectionState = MutableStateFlow(GroupCallConnectionState.IDLE)
    val connectionState: StateFlow<GroupCallConnectionState> = _connectionState.asStateFlow()

    private val _participants = MutableStateFlow<List<GroupCallParticipant>>(emptyList())
    val participants: StateFlow<List<GroupCallParticipant>> = _participants.asStateFlow()

    // Параметры текущего звонка. roomId бизнес-комнаты; null, если при подключении он был пустым.
    @Volatile
    private var businessRoomId: String? = null
    /**
     * Title and type are not cleared on disconnect. They keep the values from the last connect
     * until the next one.
     */
    private var businessRoomTitle: String = ""
    private var businessCallType: String = ""

    // roomId отдаётся только пока звонок подключается, подключён или переподключается.
    fun activeBusinessRoomId(): String? = when (_connectionState.value) {
        GroupCallConnectionState.CONNECTING,
        GroupCallConnectionState.CONNECTED,
        GroupCallConnectionState.RECONNECTING -> businessRoomId
        else -> null
    }

    fun activeCallDisplayTitle(): String = businessRoomTitle

    fun activeCallDisplayType(): String = businessCallType

    fun activeRoom(): Room? = room

    /**
     * connect resets this to ROOM_CLOSED, and only a Disconnected event changes it. releaseRoom
     * cancels the collector before disconnecting, so a local disconnect() never reaches
     * handleRoomEvent and leaves the value as it was.
     */
    @Volatile
    private var lastEndReason: GroupCallEndReason = GroupCallEndReason.ROOM_CLOSED

    fun lastEndReason(): GroupCallEndReason = lastEndReason

    /**
     * Returns false when a call is already connecting, connected or reconnecting, or when
     * connecting or enabling media throws. For example, a second call made while the first is
     * still connecting sees CONNECTING and returns false at once.
     */
    suspend fun connect(
        wsUrl: String,
        token: String,
        enableMicrophone: Boolean = true,
        enableCamera: Boolean = false,
        roomId: String = "",
        roomTitle: String = "",
        callType: String = "",
    ): Boolean {
        val current = _connectionState.value
        if (current == GroupCallConnectionState.CONNECTING ||
            current == GroupCallConnectionState.CONNECTED ||
            current == GroupCallConnectionState.RECONNECTING
        ) {
            logger.w(TAG, "event=group_call_connect_ignored state=$current")
            return false
        }

        // A blank id such as "  " is stored as null, so activeBusinessRoomId returns null for this
        // call.
        businessRoomId = roomId.ifBlank { null }
        businessRoomTitle = roomTitle
        businessCallType = callType
        lastEndReason = GroupCallEndReason.ROOM_CLOSED
        // The state becomes CONNECTING before the first suspension point, so any overlapping
        // connect is turned away by the guard above.
        _connectionState.value = GroupCallConnectionState.CONNECTING
        logger.iNow(TAG, "event=group_call_connect_start mic=$enableMicrophone cam=$enableCamera")

        // На повторное подключение — гасим текущую комнату
        releaseRoom()

        // adaptiveStream — SDK сам на каждого участника выбирает simulcast-слой, который
        // реально нужен под текущий размер отрисовки.
        // dynacast — приостанавливает кодирование простаивающих видео-слоёв себя.
        val newRoom = LiveKit.create(appContext, RoomOptions(adaptiveStream = true, dynacast = true))
        // The field is set before connecting, so a disconnect() made during the handshake can find
        // and release this room.
        room = newRoom
        eventsJob?.cancel()
        // The lambda passes newRoom, not the field, so its events always refresh from the room
        // that produced them.
        eventsJob = scope.launch {
            newRoom.events.collect { event -> handleRoomEvent(newRoom, event) }
        }

        return try {
            newRoom.connect(wsUrl, token)
            // The state is CONNECTED before media is enabled. If enabling the mic or camera
            // throws, the catch still sets FAILED and releases a room that did connect.
            _connectionState.value = GroupCallConnectionState.CONNECTED
            if (enableMicrophone) newRoom.localParticipant.setMicrophoneEnabled(true)
            if (enableCamera) newRoom.localParticipant.setCameraEnabled(true)
            refreshParticipants(newRoom)
            logger.iNow(TAG, "event=group_call_connected participants=${_participants.value.size}")
            true
        } catch (e: Exception) {
            logger.e(TAG, "event=group_call_connect_failed err=${e.message}")
            _connectionState.value = GroupCallConnectionState.FAILED
            // releaseRoom leaves the state alone, so FAILED remains and a later connect is
            // allowed.
            releaseRoom()
            false
        }
    }

    /**
     * Always ends in IDLE, whether or not there was a room to release.
     */
    fun disconnect() {
        if (room == null) {
            _connectionState.value = GroupCallConnectionState.IDLE
            return
        }
        logger.iNow(TAG, "event=group_call_disconnect")
        releaseRoom()
        _connectionState.value = GroupCallConnectionState.IDLE
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val r = room ?: return false
        return try {
            r.localParticipant.setMicrophoneEnabled(enabled)
            // The room may be released or replaced while the call is suspended. In that case the
            // participant list is not rebuilt.
            if (room === r) refreshParticipants(r)
            true
        } catch (e: Exception) {
            logger.e(TAG, "event=group_call_mic_toggle_failed enabled=$enabled err=${e.message}")
            false
        }
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        val r = room ?: return false
        return try {
            r.localParticipant.setCameraEnabled(enabled)
            if (room === r) refreshParticipants(r)
            true
        } catch (e: Exception) {
            logger.e(TAG, "event=group_call_camera_toggle_failed enabled=$enabled err=${e.message}")
            false
        }
    }

    fun switchCamera() {
        val r = room ?: return
        // Returns silently when no camera track is published, for example while the camera is off.
        val localVideo = r.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
            ?: return
        // Переключение камеры применяется не сразу: запоминаем requested позицию,
        // поллим позицию трека до 2 секунд и логируем реально применённую.
        val requested = if (localVideo.options.position == CameraPosition.FRONT) {
            CameraPosition.BACK
        } else {
            CameraPosition.FRONT
        }
        localVideo.switchCamera(position = requested)
        scope.launch {
            // Ждём переключения до 2 секунд, проверяя каждые 150мс.
            var waitedMs = 0L
            // The loop stops as soon as the position matches, or after the timeout. With 150 ms
            // steps and a 2000 ms limit, a switch that never lands is polled 14 times and logs
            // waited_ms=2100.
            while (waitedMs < CAMERA_SWITCH_TIMEOUT_MS && localVideo.options.position != requested) {
                delay(CAMERA_SWITCH_POLL_MS)
                waitedMs += CAMERA_SWITCH_POLL_MS
            }
            // The refresh makes isFrontCamera in the snapshot follow the position actually
            // applied.
            if (room === r) refreshParticipants(r)
            val applied = localVideo.options.position
            logger.iNow(
                TAG,
                "event=group_call_switch_camera requested=$requested applied=$applied waited_ms=$waitedMs",
            )
        }
    }

    /**
     * Прямая реализация переключения speaker через LiveKit AudioSwitchHandler (обёртка над
     * AudioSwitch). Возвращает false если не удалось найти целевое устройство.
     */
    fun setSpeakerphoneEnabled(enabled: Boolean): Boolean {
        // Works only when the room's audio handler is an AudioSwitchHandler. Otherwise, or when no
        // target device is found, it returns false and selects nothing.
        val r = room ?: return false
        val switcher = r.audioHandler as? AudioSwitchHandler ?: return false
        val target = pickAudioSwitchTarget(switcher.availableAudioDevices, enabled)
        if (target == null) {
            logger.w(
                TAG,
                "event=group_call_speaker_no_device enabled=$enabled devices=${switcher.availableAudioDevices.size}",
            )
            return false
        }
        switcher.selectDevice(target)
        logger.iNow(
            TAG,
            "event=group_call_speaker_selected device=${target.javaClass.simpleName}",
        )
        return true
    }

    /**
     * Returns false when there is no room or the handler is not an AudioSwitchHandler.
     */
    fun isSpeakerphoneSelected(): Boolean {
        val switcher = room?.audioHandler as? AudioSwitchHandler
        return switcher?.selectedAudioDevice is AudioDevice.Speakerphone
    }

    /**
     * The room parameter shadows the field. It is the room whose collector delivered this event.
     */
    private fun handleRoomEvent(room: Room, event: RoomEvent) {
        when (event) {
            is RoomEvent.Disconnected -> {
                // По причине отключения различаем «дубль с другого устройства»
                // (DUPLICATE_IDENTITY), «комнату закрыли»
                // (ROOM_DELETED/ROOM_CLOSED/PARTICIPANT_REMOVED/CLIENT_INITIATED) и
                // «просто потеряли связь» (всё остальное). CLIENT_INITIATED — штатное
                // завершение, как close/leave.
                val reason = event.reason
                logger.iNow(TAG, "event=group_call_room_disconnected reason=$reason")
                lastEndReason = when (reason) {
                    io.livekit.android.events.DisconnectReason.DUPLICATE_IDENTITY ->
                        GroupCallEndReason.DUPLICATE_JOIN
                    io.livekit.android.events.DisconnectReason.ROOM_DELETED,
                    io.livekit.android.events.DisconnectReason.ROOM_CLOSED,
                    io.livekit.android.events.DisconnectReason.PARTICIPANT_REMOVED,
                    io.livekit.android.events.DisconnectReason.CLIENT_INITIATED ->
                        GroupCallEndReason.ROOM_CLOSED
                    else -> GroupCallEndReason.CONNECTION_LOST
                }
                // The room object is not released here. That happens on the next connect or
                // disconnect. connect accepts DISCONNECTED, so a new call can start.
                _participants.value = emptyList()
                _connectionState.value = GroupCallConnectionState.DISCONNECTED
            }
            is RoomEvent.Reconnecting -> {
                logger.iNow(TAG, "event=group_call_reconnecting")
                _connectionState.value = GroupCallConnectionState.RECONNECTING
            }
            is RoomEvent.Reconnected -> {
                logger.iNow(TAG, "event=group_call_reconnected")
                // The list is rebuilt after reconnecting because participants may have joined or
                // left during the outage.
                _connectionState.value = GroupCallConnectionState.CONNECTED
                refreshParticipants(room)
            }
            is RoomEvent.ParticipantConnected -> {
                logger.i(TAG, "event=group_call_participant_joined identity=${event.participant.identity?.value}")
                refreshParticipants(room)
            }
            is RoomEvent.ParticipantDisconnected -> {
                logger.i(TAG, "event=group_call_participant_left identity=${event.participant.identity?.value}")
                refreshParticipants(room)
            }
            else -> {
                // Любое изменение треков/медиа — просто пересоздаём список
                refreshParticipants(room)
            }
        }
    }

    /**
     * The local participant always comes first, followed by the remote participants in the
     * iteration order of the room's map.
     */
    private fun refreshParticipants(room: Room) {
        val local = room.localParticipant.toGroupParticipant(isLocal = true)
        val remotes = room.remoteParticipants.values.map { it.toGroupParticipant(isLocal = false) }
        _participants.value = listOf(local) + remotes
    }

    private fun Participant.toGroupParticipant(isLocal: Boolean): GroupCallParticipant {
        val micPub = getTrackPublication(Track.Source.MICROPHONE)
        val camPub = getTrackPublication(Track.Source.CAMERA)
        val identityValue = identity?.value ?: ""
        // Mic and camera count as enabled only when a publication exists and is not muted. The
        // name falls back to the identity, and a missing identity becomes an empty string.
        return GroupCallParticipant(
            identity = identityValue,
            name = name ?: identityValue,
            isLocal = isLocal,
            isSpeaking = isSpeaking,
            isMicrophoneEnabled = micPub != null && !micPub.muted,
            isCameraEnabled = camPub != null && !camPub.muted,
            videoTrack = camPub?.track as? VideoTrack,
            // LocalVideoTrack имеет options.position — для BACK отключаем mirror
            // (FRONT → mirror, BACK → no mirror). Для remote участников всегда mirrored=true.
            isFrontCamera = (camPub?.track as? LocalVideoTrack)?.let { it.options.position != CameraPosition.BACK } ?: true,
        )
    }

    /**
     * The collector is cancelled first so events from the closing room no longer change state. The
     * field is cleared before disconnecting so the === checks elsewhere fail. Errors are logged
     * and swallowed, and the participants are cleared either way.
     */
    private fun releaseRoom() {
        eventsJob?.cancel()
        eventsJob = null
        val current = room ?: return
        room = null
        try {
            current.disconnect()
            current.release()
        } catch (e: Exception) {
            logger.w(TAG, "event=group_call_release_failed err=${e.message}")
        }
        _participants.value = emptyList()
    }

    companion object {
        private const val TAG = "GroupCallController"
        /**
         * The camera switch is polled every 150 ms until 2000 ms have been waited.
         */
        private const val CAMERA_SWITCH_POLL_MS = 150L
        private const val CAMERA_SWITCH_TIMEOUT_MS = 2000L
    }
}
