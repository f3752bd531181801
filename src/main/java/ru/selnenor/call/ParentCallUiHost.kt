/*
 * Supplies the call UI with the app's collaborators and turns network and database results into
 * call-core types. ICE server, group start/join and active-call lookups go through the call API,
 * and their failures become fallback values (default STUN list, Unavailable, an inactive snapshot)
 * instead of being thrown. Room and member data come from the chat database. Launch intents all
 * target MainActivity, and the ongoing-call notification reuses them. The group controller is
 * built once on first use, and the UI-phase hook drops repeated states before it logs and clears
 * the incoming-call notification.
 */
package ru.selnenor.call

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import com.google.gson.JsonParser

import livekit.org.webrtc.PeerConnection

import retrofit2.Response

import ru.selnenor.MainActivity
import ru.selnenor.R
import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.group.GroupCallActiveSnapshot
import ru.selnenor.call.core.group.GroupCallController
import ru.selnenor.call.core.group.GroupCallJoinResult
import ru.selnenor.call.core.group.GroupCallSession
import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.call.ui.CallLaunchPayload
import ru.selnenor.call.ui.CallState
import ru.selnenor.call.ui.CallUiHost
import ru.selnenor.call.ui.CallUiState
import ru.selnenor.call.ui.GroupCallLaunchPayload
import ru.selnenor.call.ui.OngoingCallDeepLink
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.repository.toUiModel
import ru.selnenor.data.api.CallApi
import ru.selnenor.data.api.GroupCallSessionResponse
import ru.selnenor.data.api.GroupCallStartRequest
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Parent-app [CallUiHost] implementation. Bridges the call UI to the app's signal handler,
 * WebRTC manager, call API, log collector and chat database.
 */
class ParentCallUiHost(
    context: Context,
    private val signalHandler: CallSignalHandler,
    private val webRtcManager: WebRtcManager,
    private val callApi: CallApi,
    private val logCollector: LogCollector,
    private val chatDao: ChatDao,
) : CallUiHost {

    /**
     * Only the application context is kept, not the one passed in; it backs the lazy controller,
     * the channel name lookup and the notification manager.
     */
    private val appContext: Context = context.applicationContext

    override fun signalHandler(): CallSignalHandler = signalHandler

    override suspend fun isFirstContactPending(roomId: String): Boolean {
        // A blank room id returns false without reading the database, and any throwable from the
        // DAO also gives false, so a failed lookup counts as not pending.
        if (roomId.isBlank()) return false
        return try {
            val entity = chatDao.getById(roomId)
            // A missing row makes the left side null, which never equals the string, so only a
            // stored room whose state is exactly "pending_accept" returns true.
            entity?.myAcceptState == "pending_accept"
        } catch (_: Throwable) {
            false
        }
    }

    override fun webRtcManager(): WebRtcManager = webRtcManager

    /**
     * Info, warning, error and iNow forward an extra "Y" argument to the collector, while debug
     * uses its two-argument overload.
     */
    override val logger: CallCoreLogger = object : CallCoreLogger {
        override fun i(tag: String, message: String) = logCollector.i(tag, message, "Y")
        override fun w(tag: String, message: String) = logCollector.w(tag, message, "Y")
        override fun e(tag: String, message: String) = logCollector.e(tag, message, "Y")
        override fun iNow(tag: String, message: String) = logCollector.iNow(tag, message, "Y")
        override fun d(tag: String, message: String) = logCollector.d(tag, message)
    }

    override suspend fun fetchIceServers(): List<PeerConnection.IceServer> {
        return try {
            val response = callApi.getIceServers()
            // Server entries are used only for a successful response whose body and ice_servers
            // list are non-null; an empty list from the server is returned empty, not replaced by
            // defaults.
            if (response.isSuccessful) {
                // A missing username or credential becomes an empty string, so entries without
                // auth still build.
                response.body()?.ice_servers?.map { dto ->
                    PeerConnection.IceServer.builder(dto.urls)
                        .setUsername(dto.username ?: "")
                        .setPassword(dto.credential ?: "")
                        .createIceServer()
                } ?: defaultIceServers()
            } else {
                defaultIceServers()
            }
        } catch (e: Exception) {
            logCollector.e("ParentCallUiHost", "Failed to fetch ICE servers: ${e.message}")
            defaultIceServers()
        }
    }

    /**
     * Always a single credential-free entry: the system property's URL when it is set, otherwise
     * the built-in host.
     */
    private fun defaultIceServers(): List<PeerConnection.IceServer> {
        System.getProperty(STUN_URL_PROPERTY)?.let { return listOf(PeerConnection.IceServer.builder(listOf(it)).createIceServer()) }
        return listOf(
            PeerConnection.IceServer.builder(listOf("stun:203.0.113.10:3478")).createIceServer()
        )
    }

    /**
     * Lazy with the default synchronized mode, so concurrent first calls still share one
     * controller for the host's lifetime.
     */
    private val groupController: GroupCallController by lazy { GroupCallController(appContext, logger) }

    override fun groupCallController(): GroupCallController = groupController

    /**
     * Start and join share groupCallRequest; op only labels log events, e.g.
     * event=group_call_start_failed.
     */
    override suspend fun startGroupCall(roomId: String, callType: String): GroupCallJoinResult =
        groupCallRequest("start") { callApi.startGroupCall(roomId, GroupCallStartRequest(callType)) }

    override suspend fun joinGroupCall(roomId: String): GroupCallJoinResult =
        groupCallRequest("join") { callApi.joinGroupCall(roomId) }

    override suspend fun fetchActiveGroupCall(roomId: String): GroupCallActiveSnapshot {
        return try {
            val resp = callApi.getActiveGroupCall(roomId)
            val body = resp.body()
            // Any non-2xx code or empty body yields a snapshot carrying just false, the same as a
            // thrown exception below.
            if (!resp.isSuccessful || body == null) return GroupCallActiveSnapshot(false)
            GroupCallActiveSnapshot(
                body.active,
                body.call_id,
                body.call_type,
                body.started_by,
                body.participants?.map { it.user_id } ?: emptyList(),
            )
        } catch (e: Exception) {
            logger.w("ParentCallUiHost", "event=group_call_get_failed err=${e.message}")
            GroupCallActiveSnapshot(false)
        }
    }

    private suspend fun groupCallRequest(
        op: String,
        request: suspend () -> Response<GroupCallSessionResponse>,
    ): GroupCallJoinResult {
        return try {
            val resp = request()
            val body = resp.body()
            when {
                // Mapping order: success with a body gives Joined, 410 gives Ended, 409 gives Busy
                // or Full, and anything else gives Unavailable. A 2xx reply with a null body skips
                // the first branch and ends as Unavailable("HTTP 204") for a 204.
                resp.isSuccessful && body != null -> GroupCallJoinResult.Joined(
                    GroupCallSession(
                        callId = body.call_id,
                        roomId = body.room_id,
                        callType = body.call_type,
                        started = body.started,
                        wsUrl = body.ws_url,
                        token = body.token,
                        participantUserIds = body.participants?.map { it.user_id } ?: emptyList(),
                        maxParticipants = body.max,
                    )
                )
                resp.code() == 410 -> GroupCallJoinResult.Ended
                resp.code() == 409 ->
                    if (conflictKind(resp) == "busy") GroupCallJoinResult.Busy else GroupCallJoinResult.Full
                else -> {
                    logger.w("ParentCallUiHost", "event=group_call_${op}_failed code=${resp.code()}")
                    GroupCallJoinResult.Unavailable("HTTP ${resp.code()}")
                }
            }
        } catch (e: Exception) {
            // Network or conversion exceptions become Unavailable carrying the exception message,
            // which may be null.
            logger.e("ParentCallUiHost", "event=group_call_${op}_failed err=${e.message}")
            GroupCallJoinResult.Unavailable(e.message)
        }
    }

    /** Distinguishes the two 409 cases (busy in another call vs room full) by the `error` field. */
    private fun conflictKind(resp: Response<GroupCallSessionResponse>): String {
        // The error body is read as a string here; an absent or unreadable body is treated as room
        // full.
        val raw = try {
            resp.errorBody()?.string()
        } catch (_: Exception) {
            null
        } ?: return "full"
        val kind = try {
            // Prefers the JSON error field and falls back to a substring search when the text is
            // not a JSON object or lacks the field. Examples: {"error":"busy"} gives "busy", plain
            // text "User busy" gives "busy", and {"error":"limit"} gives "limit", which the caller
            // maps to Full because only "busy" means Busy.
            JsonParser.parseString(raw).asJsonObject.get("error")?.asString
        } catch (_: Exception) {
            null
        }
        return kind ?: if (raw.contains("busy", ignoreCase = true)) "busy" else "full"
    }

    override suspend fun resolveGroupMemberNames(roomId: String): Map<String, String> {
        if (roomId.isBlank()) return emptyMap()
        return try {
            val entity = chatDao.getById(roomId) ?: return emptyMap()
            val room = entity.toUiModel() ?: return emptyMap()
            // Each member's label is the first non-blank of name, username and email; members with
            // none of these are dropped. If user ids repeat, toMap keeps the last one.
            room.members.orEmpty()
                .mapNotNull { member ->
                    val label = member.name?.takeIf { it.isNotBlank() }
                        ?: member.username?.takeIf { it.isNotBlank() }
                        ?: member.email?.takeIf { it.isNotBlank() }
                    label?.let { member.userId to it }
                }
                .toMap()
        } catch (_: Throwable) {
            // Any database or conversion error yields an empty map, so callers fall back to
            // whatever they show without names.
            emptyMap()
        }
    }

    override fun buildJoinGroupCallIntent(context: Context, payload: GroupCallLaunchPayload): Intent {
        // Opens the app carrying the group call's id, room, title and type.
        return Intent(context, MainActivity::class.java).apply {
            // With SINGLE_TOP alongside CLEAR_TOP, an existing MainActivity on top receives the
            // intent through onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_group_call_id", payload.callId)
            putExtra("extra_group_call_room_id", payload.roomId)
            putExtra("extra_group_call_room_title", payload.roomTitle)
            putExtra("extra_group_call_type", payload.callType)
        }
    }

    override fun buildAcceptedCallIntent(context: Context, payload: CallLaunchPayload): Intent {
        return Intent(context, MainActivity::class.java).apply {
            // Without SINGLE_TOP, CLEAR_TOP under the standard launch mode finishes and recreates
            // the existing MainActivity instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_call_id", payload.callId)
            putExtra("extra_caller_id", payload.callerId)
            putExtra("extra_caller_name", payload.callerName)
            putExtra("extra_call_type", payload.callType)
            putExtra("extra_call_room_id", payload.roomId)
        }
    }

    /**
     * A bare intent with no flags or extras, used when a deep link lacks the data needed for
     * routing.
     */
    override fun buildOngoingCallContentIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)

    /**
     * Tap-the-active-call notification → reopen this call. For a group we route through
     * [buildJoinGroupCallIntent]; for 1:1 we reuse [buildAcceptedCallIntent]. Without a room
     * (or, for 1:1, without a peer) the plain app intent is returned.
     */
    override fun buildOngoingCallContentIntent(context: Context, link: OngoingCallDeepLink): Intent {
        // The peer id is required only for 1:1, so a group link with room "r1" and a blank peerId
        // still routes to the group join intent.
        if (link.roomId.isBlank() || (!link.isGroup && link.peerId.isBlank())) {
            return buildOngoingCallContentIntent(context)
        }
        return if (link.isGroup) {
            buildJoinGroupCallIntent(
                context,
                GroupCallLaunchPayload(link.callId, link.roomId, link.displayName, link.callType),
            )
        } else {
            // The link's displayName fills the caller-name slot, so reopening a 1:1 call shows the
            // peer under that name.
            buildAcceptedCallIntent(
                context,
                CallLaunchPayload(link.callId, link.peerId, link.displayName, link.callType, link.roomId),
            )
        }
    }

    // ---- Notification id / branding / look -----------------------------------------------
    override val incomingCallNotificationId: Int = 7001
    /**
     * The incoming notification is cancelled by this id in onCallUiChanged, so both places must
     * use the same value.
     */
    override val ongoingCallChannelId = "selnenor_calls"
    /**
     * Resolved once when the host is constructed, so the name follows the locale in effect at that
     * moment.
     */
    override val ongoingCallChannelName = appContext.getString(R.string.call_channel_name)
    override val ongoingCallSmallIconRes = R.mipmap.ic_launcher
    override val ongoingCallContentTitle = "Всемье"
    override val incomingAvatarColor = 0xFF4A6FA5L
    override val acquireWakeLockWhileRinging = false

    /** Backgrounded unless one of the app's activities is visible (a running call service alone is not enough). */
    override fun isBackgrounded(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Larger importance values mean less important, so even IMPORTANCE_FOREGROUND_SERVICE,
        // which a running call service alone gives, counts as backgrounded.
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** The last phase logged, so each phase of a call is logged once. */
    @Volatile
    private var lastUiPhase = ""

    /**
     * Logs each new phase; once the call is live the incoming-call notification goes away, since a
     * call answered elsewhere (Telecom, auto-accept) may leave it behind.
     */
    override fun onCallUiChanged(ui: CallUiState) {
        // The key joins call id and state, so a RINGING state on a new call still logs even if the
        // previous call also ended in RINGING.
        val phase = "${ui.callId}:${ui.callState}"
        if (phase == lastUiPhase) return
        lastUiPhase = phase
        logger.i("ParentCallUiHost", "event=call_ui_phase call_id=${ui.callId} state=${ui.callState} type=${ui.callType}")
        // Cancelling runs only on the first ACTIVE update per call, because repeats return early
        // above; cancelling an id that is not showing has no effect.
        if (ui.callState == CallState.ACTIVE) {
            val notifications = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifications.cancel(incomingCallNotificationId)
        }
    }

    companion object {
        /** The setting that points the fallback STUN server at another host, e.g. `stun:127.0.0.1:3478`. */
        const val STUN_URL_PROPERTY = "selnenor.stunUrl"
    }
}
