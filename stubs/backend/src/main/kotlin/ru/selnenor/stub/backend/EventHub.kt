/*
 * Backend stand-in (stubs/backend), not the product's server: socket fan-out, sync log and pushes.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Delivers state changes: every recorded event gets the next global seq and goes into the
 * recipient's log (read back by `sync/difference`), and is sent as `{"type","payload","seq"}` to
 * the recipient's open sockets: all of them for chat-socket events, and per-chat sockets of the
 * event's room under [emit]'s `roomType`. Ephemeral frames (typing, presence, upload progress,
 * call signals) are sent without a seq and not recorded. Pushes go to the users' WebSocket-push
 * topics through [relay].
 */
class EventHub(private val store: StubStore, val relay: PushRelay) {
    private val logs = HashMap<String, ArrayDeque<SyncEventRecord>>()
    private val trimmedUpTo = HashMap<String, Long>()
    private var lastSeq = 0L
    private var nextSocketId = 1L
    val sockets = ArrayList<ClientSocket>()

    /** Called with (user id, online) when a user's presence flips. */
    var onPresenceChanged: (String, Boolean) -> Unit = { _, _ -> }

    /**
     * Sends one event to [users]; [payload] builds it per recipient. [roomType] is the type per-chat
     * sockets of [roomId] get (null: they don't get it).
     */
    fun emit(
        users: Collection<String>,
        type: String,
        roomId: String?,
        record: Boolean = true,
        roomType: String? = type,
        payload: (String) -> JsonElement,
    ) {
        for (uid in users.toSet()) {
            val p = payload(uid)
            var seq = 0L
            if (record) {
                seq = ++lastSeq
                val log = logs.getOrPut(uid) { ArrayDeque() }
                log.addLast(SyncEventRecord(seq, type, roomId, p, store.now()))
                while (log.size > MAX_LOG) trimmedUpTo[uid] = log.removeFirst().seq
            }
            for (s in sockets.filter { it.userId == uid }) {
                val t = if (s.roomId == null) type else if (s.roomId == roomId) roomType else null
                if (t != null) s.send(frame(t, p, seq))
            }
        }
        StubLog.event("sync_event", "type" to type, "room_id" to roomId, "users" to users.toSet().size, "seq" to if (record) lastSeq else 0)
    }

    /** A frame that is neither recorded nor seq-numbered, to [userId]'s sockets matching [filter]. */
    fun sendEphemeral(userId: String, type: String, payload: JsonElement, filter: (ClientSocket) -> Boolean = { it.roomId == null }) {
        val text = frame(type, payload, 0)
        sockets.filter { it.userId == userId && filter(it) }.forEach { it.send(text) }
    }

    /**
     * The `sync/difference` answer for [userId] after [lastSeqSeen]: `ok` when this page holds the
     * rest, `slice` when more follow, `reset` when the cursor is ahead of the server (a restarted
     * stand-in) or behind the kept log.
     */
    fun difference(userId: String, lastSeqSeen: Long, limit: Int): JsonObject {
        val log = logs[userId].orEmpty()
        val trimmed = trimmedUpTo[userId] ?: 0L
        val reset = when {
            lastSeqSeen > lastSeq -> "seq_ahead_of_server"
            lastSeqSeen < trimmed -> "history_trimmed"
            else -> null
        }
        if (reset != null) {
            return JsonKit.obj("state" to "reset", "events" to emptyList<Any>(), "new_seq" to lastSeq, "current_seq" to lastSeq, "reset_cause" to reset)
        }
        val pending = log.filter { it.seq > lastSeqSeen }
        val page = pending.take(limit.coerceIn(1, 1000))
        val more = pending.size > page.size
        val events = page.map {
            JsonKit.obj("event_id" to it.seq, "event_type" to it.type, "room_id" to it.roomId, "payload" to it.payload, "created_at" to it.createdAt)
        }
        return JsonKit.obj(
            "state" to if (more) "slice" else "ok",
            "events" to events,
            "new_seq" to if (more) page.last().seq else maxOf(lastSeq, lastSeqSeen),
            "current_seq" to lastSeq,
        )
    }

    fun attach(userId: String, deviceId: String, roomId: String?, presenceOff: Boolean): ClientSocket {
        val before = isOnline(userId)
        val s = ClientSocket(nextSocketId++, userId, deviceId, roomId, presenceOff)
        sockets += s
        if (!before && isOnline(userId)) onPresenceChanged(userId, true)
        return s
    }

    fun detach(s: ClientSocket) {
        val before = isOnline(s.userId)
        if (!sockets.remove(s)) return
        if (before && !isOnline(s.userId)) onPresenceChanged(s.userId, false)
    }

    fun setActive(s: ClientSocket, active: Boolean) {
        val before = isOnline(s.userId)
        s.active = active
        val after = isOnline(s.userId)
        if (before != after) onPresenceChanged(s.userId, after)
    }

    /** Online: some chat socket of the user is open and in the foreground. */
    fun isOnline(userId: String): Boolean = sockets.any { it.userId == userId && !it.presenceOff && it.active }

    fun hasSocket(userId: String): Boolean = sockets.any { it.userId == userId }

    /** Closes the sockets of [userId] (on [deviceId] only, when given). */
    fun closeSockets(userId: String, deviceId: String?, reason: String) {
        sockets.filter { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }.forEach {
            it.close(4001, reason)
            detach(it)
        }
    }

    /** Drops sockets whose handshake never finished within [seconds]. */
    fun dropUnopened(seconds: Long) {
        val limit = System.currentTimeMillis() - seconds * 1000
        sockets.filter { !it.opened && it.createdAt < limit }.forEach { detach(it) }
    }

    /**
     * Publishes [payload] (`{title, message, priority, extras}`) to the WebSocket-push topics of
     * [userId]'s devices, except [exceptDevice] (only [onlyDevice], when given). Returns how many
     * topics got it.
     */
    fun push(userId: String, payload: JsonObject, exceptDevice: String? = null, onlyDevice: String? = null): Int {
        val subs = store.pushSubs.values.filter {
            it.userId == userId && it.status == "active" && it.transport == "websocket" &&
                !it.endpoint.isNullOrBlank() && it.deviceId != exceptDevice && (onlyDevice == null || it.deviceId == onlyDevice)
        }
        subs.forEach { relay.publish(it.endpoint!!, JsonKit.toText(payload), payload.str("title")) }
        val others = store.pushSubs.values.count { it.userId == userId && it.transport != "websocket" && it.status == "active" }
        if (others > 0) StubLog.event("push_not_sent", "user_id" to userId, "reason" to "no_fcm_or_rustore_here", "registrations" to others)
        return subs.size
    }

    private fun frame(type: String, payload: JsonElement, seq: Long): String {
        val o = JsonKit.obj("type" to type, "payload" to payload)
        if (seq > 0) o.addProperty("seq", seq)
        return JsonKit.toText(o)
    }

    companion object {
        /** Events kept per user; older cursors get a `reset`. */
        const val MAX_LOG = 20_000
    }
}
