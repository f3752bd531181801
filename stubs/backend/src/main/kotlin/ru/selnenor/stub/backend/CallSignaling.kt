/*
 * Backend stand-in (stubs/backend), not the product's server: 1:1 call signalling and group calls.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * 1:1 calls over the sockets: `call_initiate` makes a call (the caller gets
 * `call_ringing` with its id, the callee `call_initiate` on every socket and a `selnenor_call`
 * push), `call_accept`/`call_reject`/`call_hangup` end or answer it, and `call_offer`,
 * `call_answer`, `call_ice_candidate`, `call_video_state` are relayed to the other party as they
 * came. Busy callees give `call_busy`; privacy or blocking give `call_hangup` with reason
 * `privacy_blocked`/`not_allowed`; unanswered calls end after [RING_TIMEOUT_SECONDS] with
 * `call_missed`. Each ended call is kept for `call/history` and posted as a `call` message in the
 * private room. Group calls (`call/group/...`) hand out LiveKit tokens and announce
 * `group_call_started`/`group_call_ended`.
 */
class CallSignaling(
    private val store: StubStore,
    private val hub: EventHub,
    private val engine: ChatEngine,
) {

    fun onFrame(from: ClientSocket, type: String, p: JsonObject) {
        val me = store.users[from.userId] ?: return
        StubLog.event("call_signal", "type" to type, "user_id" to me.id, "call_id" to p.str("call_id"))
        when (type) {
            "call_initiate" -> initiate(me, p)
            "call_accept" -> accept(from, me, p)
            "call_reject" -> decline(from, me, p)
            "call_hangup" -> hangup(from, me, p)
            "call_offer", "call_answer", "call_ice_candidate", "call_video_state" -> relay(me, type, p)
        }
    }

    private fun send(userId: String, type: String, payload: JsonObject, except: ClientSocket? = null) =
        hub.sendEphemeral(userId, type, payload) { it.roomId == null && it !== except }

    private fun initiate(me: UserAccount, p: JsonObject) {
        val calleeId = p.str("callee_id").orEmpty()
        val callType = p.str("call_type")?.ifBlank { null } ?: "audio"
        val callee = store.users[calleeId]?.takeIf { !it.deleted && it.id != me.id }
        val refusal = when {
            callee == null || callee.isBot -> "not_allowed"
            store.isBlocked(callee.id, me.id) || store.isBlocked(me.id, callee.id) -> "not_allowed"
            !store.allows(callee, "calls", me.id) -> "privacy_blocked"
            else -> null
        }
        if (refusal != null || callee == null) {
            send(me.id, "call_hangup", JsonKit.obj("call_id" to "", "callee_id" to calleeId, "reason" to refusal))
            return
        }
        val room = p.str("room_id")?.let { store.rooms[it] }?.takeIf { me.id in it.members && callee.id in it.members }
            ?: engine.ensurePrivateRoom(me, callee)
        val call = CallSession(store.newId(), me.id, callee.id, room.id, callType, store.now())
        store.calls[call.id] = call
        val busy = store.calls.values.any { it.open && it.id != call.id && (callee.id == it.callerId || callee.id == it.calleeId || me.id == it.callerId || me.id == it.calleeId) }
        if (busy) {
            send(me.id, "call_busy", signal(call))
            end(call, "busy", "missed")
            return
        }
        send(me.id, "call_ringing", signal(call))
        send(callee.id, "call_initiate", signal(call))
        hub.push(callee.id, callPush(call, "ring", ""))
    }

    private fun accept(from: ClientSocket, me: UserAccount, p: JsonObject) {
        val call = store.calls[p.str("call_id").orEmpty()]?.takeIf { it.state == "ringing" && it.calleeId == me.id } ?: return
        call.state = "active"
        call.startedAt = store.now()
        send(call.callerId, "call_accept", signal(call))
        send(me.id, "call_hangup", signal(call, "answered_elsewhere"), except = from)
        hub.push(me.id, callPush(call, "cancel", "answered_elsewhere"), exceptDevice = from.deviceId)
    }

    private fun decline(from: ClientSocket, me: UserAccount, p: JsonObject) {
        val call = store.calls[p.str("call_id").orEmpty()]?.takeIf { it.open && me.id in listOf(it.callerId, it.calleeId) } ?: return
        if (call.state == "active") return hangup(from, me, p)
        send(call.peerOf(me.id), "call_reject", signal(call, p.str("reason") ?: "rejected"))
        send(me.id, "call_hangup", signal(call, "rejected"), except = from)
        hub.push(me.id, callPush(call, "cancel", "rejected"), exceptDevice = from.deviceId)
        end(call, "declined", "declined")
    }

    private fun hangup(from: ClientSocket, me: UserAccount, p: JsonObject) {
        val call = store.calls[p.str("call_id").orEmpty()]?.takeIf { it.open && me.id in listOf(it.callerId, it.calleeId) } ?: return
        val reason = p.str("reason")?.ifBlank { null }
        when {
            call.state == "active" -> {
                send(call.peerOf(me.id), "call_hangup", signal(call, reason ?: "hangup"))
                end(call, "answered", "answered")
            }
            me.id == call.callerId -> {
                send(call.calleeId, "call_hangup", signal(call, reason ?: "cancelled"))
                hub.push(call.calleeId, callPush(call, "cancel", "cancelled"))
                end(call, "missed", "missed")
            }
            else -> decline(from, me, p)
        }
    }

    private fun relay(me: UserAccount, type: String, p: JsonObject) {
        val call = store.calls[p.str("call_id").orEmpty()]?.takeIf { it.open && me.id in listOf(it.callerId, it.calleeId) } ?: return
        val out = p.deepCopy()
        if (!out.has("caller_id")) out.addProperty("caller_id", call.callerId)
        if (!out.has("callee_id")) out.addProperty("callee_id", call.calleeId)
        send(call.peerOf(me.id), type, out)
    }

    private fun end(call: CallSession, state: String, outcome: String) {
        call.state = state
        call.endedAt = store.now()
        val room = store.rooms[call.roomId] ?: return
        val caller = store.users[call.callerId] ?: return
        val seconds = if (outcome == "answered") durationOf(call) else 0
        engine.postMessage(room, caller) {
            mediaType = "call"
            content = ""
            this.call = JsonKit.obj(
                "call_id" to call.id,
                "call_type" to call.callType,
                "outcome" to outcome,
                "duration" to seconds,
                "is_group" to false,
                "participants" to 2,
            )
        }
        StubLog.event("call_ended", "call_id" to call.id, "state" to state, "duration" to seconds)
    }

    private fun durationOf(call: CallSession): Int {
        val s = call.startedAt ?: return 0
        val e = call.endedAt ?: return 0
        return ((e.toEpochMilli() - s.toEpochMilli()) / 1000).toInt()
    }

    private fun signal(call: CallSession, reason: String? = null) = JsonKit.obj(
        "call_id" to call.id,
        "caller_id" to call.callerId,
        "callee_id" to call.calleeId,
        "caller_name" to store.users[call.callerId]?.label(),
        "room_id" to call.roomId,
        "call_type" to call.callType,
        "reason" to reason,
    )

    private fun callPush(call: CallSession, action: String, reason: String): JsonObject {
        val name = store.users[call.callerId]?.label() ?: "Звонок"
        return JsonKit.obj(
            "title" to name,
            "message" to if (action == "ring") "Входящий звонок" else "Звонок завершён",
            "priority" to 5,
            "extras" to JsonKit.obj(
                "selnenor_call" to JsonKit.obj(
                    "call_id" to call.id,
                    "caller_id" to call.callerId,
                    "caller_name" to name,
                    "call_type" to call.callType,
                    "room_id" to call.roomId,
                    "callee_id" to call.calleeId,
                    "action" to action,
                    "reason" to reason,
                    "pending" to false,
                    "sent_at" to System.currentTimeMillis(),
                ),
            ),
        )
    }

    // ---- group calls ----

    /** Starts the room's group call, or joins the running one (`started` false). */
    fun groupStart(room: RoomState, me: UserAccount, callType: String): JsonObject {
        store.groupCalls[room.id]?.let { return groupJoin(room, me) }
        val call = GroupCallState(store.newId(), room.id, callType, me.id, store.now())
        store.groupCalls[room.id] = call
        call.participants[me.id] = call.startedAt
        call.everJoined += me.id
        engine.emitRoom(room, "group_call_started") {
            JsonKit.obj("room_id" to room.id, "call_id" to call.callId, "call_type" to callType, "started_by" to me.id, "started_by_name" to me.label())
        }
        (room.members.keys - me.id).forEach { hub.push(it, groupPush(room, call, "ring")) }
        StubLog.event("group_call_started", "room_id" to room.id, "call_id" to call.callId)
        return session(room, call, me, started = true)
    }

    fun groupJoin(room: RoomState, me: UserAccount): JsonObject {
        val call = store.groupCalls[room.id] ?: throw ApiError(410, "call_ended")
        if (me.id !in call.participants && call.participants.size >= GROUP_CALL_MAX) throw ApiError(409, "full")
        call.participants[me.id] = store.now()
        call.everJoined += me.id
        return session(room, call, me, started = false)
    }

    private fun groupEnd(room: RoomState, call: GroupCallState) {
        store.groupCalls.remove(room.id)
        engine.emitRoom(room, "group_call_ended") { JsonKit.obj("room_id" to room.id, "call_id" to call.callId) }
        (room.members.keys - call.everJoined).forEach { hub.push(it, groupPush(room, call, "cancel")) }
        val starter = store.users[call.startedBy] ?: return
        if (starter.id !in room.members) return
        engine.postMessage(room, starter) {
            mediaType = "call"
            this.call = JsonKit.obj(
                "call_id" to call.callId,
                "call_type" to call.callType,
                "outcome" to "answered",
                "duration" to ((store.now().toEpochMilli() - call.startedAt.toEpochMilli()) / 1000).toInt(),
                "is_group" to true,
                "participants" to call.everJoined.size,
                "joined_user_ids" to call.everJoined.toList(),
            )
        }
    }

    fun groupActive(room: RoomState): JsonObject {
        val call = store.groupCalls[room.id] ?: return JsonKit.obj("active" to false)
        return JsonKit.obj(
            "active" to true,
            "call_id" to call.callId,
            "call_type" to call.callType,
            "started_by" to call.startedBy,
            "started_at" to call.startedAt,
            "participants" to participants(call),
        )
    }

    private fun participants(call: GroupCallState) = call.participants.map { (id, at) -> JsonKit.obj("user_id" to id, "joined_at" to at) }

    private fun session(room: RoomState, call: GroupCallState, me: UserAccount, started: Boolean) = JsonKit.obj(
        "call_id" to call.callId,
        "room_id" to room.id,
        "call_type" to call.callType,
        "started" to started,
        "ws_url" to store.settings.livekitUrl,
        "token" to LiveKitTokens.issue(store.settings, me.id, me.label(), "room-${room.id}"),
        "participants" to participants(call),
        "max" to GROUP_CALL_MAX,
    )

    private fun groupPush(room: RoomState, call: GroupCallState, action: String) = JsonKit.obj(
        "title" to room.name,
        "message" to if (action == "ring") "Групповой звонок" else "Звонок завершён",
        "priority" to 5,
        "extras" to JsonKit.obj(
            "selnenor_group_call" to JsonKit.obj(
                "call_id" to call.callId,
                "room_id" to room.id,
                "room_title" to room.name,
                "call_type" to call.callType,
                "started_by" to call.startedBy,
                "started_by_name" to store.users[call.startedBy]?.label(),
                "action" to action,
                "sent_at" to System.currentTimeMillis(),
            ),
        ),
    )

    /** Ends calls nobody answered and group calls that ran too long. */
    fun sweep(now: Instant) {
        store.calls.values.filter { it.state == "ringing" && it.createdAt.plusSeconds(RING_TIMEOUT_SECONDS).isBefore(now) }.forEach { call ->
            send(call.callerId, "call_missed", signal(call, "timeout"))
            send(call.calleeId, "call_missed", signal(call, "timeout"))
            hub.push(call.calleeId, callPush(call, "cancel", "timeout"))
            end(call, "missed", "missed")
        }
        store.groupCalls.values.filter { it.startedAt.plusSeconds(GROUP_CALL_MAX_SECONDS).isBefore(now) }.toList().forEach { call ->
            store.rooms[call.roomId]?.let { groupEnd(it, call) } ?: store.groupCalls.remove(call.roomId)
        }
    }

    companion object {
        const val RING_TIMEOUT_SECONDS = 60L
        const val GROUP_CALL_MAX = 16
        const val GROUP_CALL_MAX_SECONDS = 4 * 3600L
    }
}
