/*
 * Backend stand-in (stubs/backend), not the product's server: the chat rules shared by the routes.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant

/**
 * Rooms and messages as state changes with their events: creating rooms, posting, reading,
 * deleting, membership, typing and presence, delivery marks, chat pushes, and the
 * timed work (scheduled messages, auto-delete).
 */
class ChatEngine(private val store: StubStore, private val hub: EventHub, private val views: StubViews) {

    /** Emits to the members of [room] (or [users]). */
    fun emitRoom(
        room: RoomState,
        type: String,
        users: Collection<String> = room.members.keys,
        record: Boolean = true,
        roomType: String? = type,
        payload: (String) -> JsonElement,
    ) = hub.emit(users.toList(), type, room.id, record, roomType, payload)

    fun createRoom(type: String, name: String, creator: String, memberIds: Collection<String>): RoomState {
        val now = store.now()
        val room = RoomState(store.newId(), type, name, now, creator)
        room.members[creator] = RoomMember(creator, if (type == "group") "admin" else "member", now)
        memberIds.filter { it != creator }.forEach { room.members[it] = RoomMember(it, "member", now) }
        store.rooms[room.id] = room
        emitRoom(room, "room_created") { JsonKit.obj("room_id" to room.id, "room" to views.room(room, it)) }
        StubLog.event("room_created", "room_id" to room.id, "type" to type, "members" to room.members.size)
        return room
    }

    /**
     * The private room of [me] and [other], made on first use. A peer who does not have [me] in
     * contacts gets it as a request (`pending_accept` accept state) to accept or decline.
     */
    fun ensurePrivateRoom(me: UserAccount, other: UserAccount): RoomState {
        store.privateRoomOf(me.id, other.id)?.let { room ->
            room.members[me.id]?.hiddenAt = null
            return room
        }
        if (me.id == other.id) return createRoom("saved", "Saved Messages", me.id, emptyList())
        if (store.isBlocked(other.id, me.id)) throw ApiError(403, "blocked")
        val room = RoomState(store.newId(), "private", "", store.now(), me.id)
        room.members[me.id] = RoomMember(me.id, "member", room.createdAt)
        room.members[other.id] = RoomMember(other.id, "member", room.createdAt).also {
            if (!store.isContact(other.id, me.id) && other.id !in store.guardiansOf(me.id) && me.id !in store.guardiansOf(other.id) && !other.isBot) {
                it.acceptState = "pending_accept"
            }
        }
        store.rooms[room.id] = room
        emitRoom(room, "room_created") { JsonKit.obj("room_id" to room.id, "room" to views.room(room, it)) }
        StubLog.event("room_created", "room_id" to room.id, "type" to "private", "members" to 2)
        return room
    }

    /** Stores a new message built by [build], emits it, marks delivery, pushes and feeds bots. */
    fun postMessage(room: RoomState, sender: UserAccount, build: StoredMessage.() -> Unit): StoredMessage {
        val now = store.now()
        val msg = StoredMessage(store.newId(), room.id, sender.id, room.nextSeq++, now)
        msg.senderName = sender.label()
        msg.isBot = sender.isBot
        msg.build()
        room.autoDeleteTtl?.takeIf { it > 0 }?.let { msg.expiresAt = now.plusSeconds(it.toLong()) }
        room.messages += msg
        store.messages[msg.id] = msg
        room.lastActivity = now
        room.members[sender.id]?.let { it.lastReadSeq = msg.seq; it.lastReadMessageId = msg.id }
        room.members.values.forEach { it.hiddenAt = null }
        emitRoom(room, "message") { views.message(msg, it) }
        val online = room.members.keys.filter { it != sender.id && hub.hasSocket(it) }
        if (online.isNotEmpty()) markDelivered(room, listOf(msg), online)
        (room.members.keys - sender.id).forEach { pushChat(room, msg, it) }
        StubLog.event("message_sent", "room_id" to room.id, "message_id" to msg.id, "sender_id" to sender.id, "media_type" to msg.mediaType, "seq" to msg.seq)
        return msg
    }

    /** Re-sends an edited or changed message: `message` to chat sockets, [roomType] to per-chat ones. */
    fun emitChanged(room: RoomState, msg: StoredMessage, roomType: String = "message_edited") =
        emitRoom(room, "message", roomType = roomType) { views.message(msg, it) }

    fun markDelivered(room: RoomState, msgs: List<StoredMessage>, to: Collection<String>) {
        val changed = msgs.filter { m -> to.any { it != m.senderId && m.deliveredTo.add(it) } && m.status == "sent" }
        changed.forEach { it.status = "delivered" }
        if (changed.isEmpty()) return
        emitRoom(room, "message_status") {
            JsonKit.obj("room_id" to room.id, "message_ids" to changed.map { m -> m.id }, "status" to "delivered")
        }
    }

    /** A user's first socket opened: messages sent to them meanwhile count as delivered. */
    fun deliverPending(userId: String) {
        store.rooms.values.filter { userId in it.members }.forEach { room ->
            val pending = room.messages.filter { !it.deleted && it.senderId != userId && userId !in it.deliveredTo }
            if (pending.isNotEmpty()) markDelivered(room, pending, listOf(userId))
        }
    }

    /**
     * [readerId] read everything in [room]: moves the read cursor, tells the reader's devices
     * (`read_state_advanced`) and, unless the reader hides read receipts, marks others' messages
     * `read` (`message_status` with `actor_user_id`).
     */
    fun markRead(room: RoomState, readerId: String, upToMessageId: String? = null) {
        val m = room.members[readerId] ?: throw ApiError(403, "not_a_member")
        val visible = views.visible(room, readerId)
        val last = upToMessageId?.let { id -> visible.firstOrNull { it.id == id } } ?: visible.lastOrNull() ?: return
        val newly = visible.filter { it.seq <= last.seq && it.senderId != readerId && readerId !in it.readBy }
        if (newly.isEmpty() && last.seq <= m.lastReadSeq) return
        m.lastReadSeq = maxOf(m.lastReadSeq, last.seq)
        m.lastReadMessageId = last.id
        hub.emit(listOf(readerId), "read_state_advanced", room.id) {
            JsonKit.obj("room_id" to room.id, "user_id" to readerId, "last_read_message_id" to last.id, "last_read_seq" to last.seq)
        }
        if (newly.isEmpty()) return
        newly.forEach { it.readBy += readerId; it.deliveredTo += readerId }
        val reader = store.users[readerId]
        val receipts = reader?.privacy?.get("read_receipts") != "nobody"
        if (receipts) newly.forEach { it.status = "read" }
        emitRoom(room, "message_status", users = if (receipts) room.members.keys else listOf(readerId)) {
            JsonKit.obj("room_id" to room.id, "message_ids" to newly.map { x -> x.id }, "status" to "read", "actor_user_id" to readerId)
        }
    }

    /** Deletes [ids] for everyone (sender, or group owner/admin) or hides them for [actor]. */
    fun deleteMessages(room: RoomState, actor: String, ids: List<String>, forAll: Boolean): List<String> {
        val member = room.members[actor] ?: throw ApiError(403, "not_a_member")
        val msgs = ids.mapNotNull { store.messages[it]?.takeIf { m -> m.roomId == room.id && !m.deleted } }
        if (forAll) {
            val admin = member.role == "admin"
            if (msgs.any { it.senderId != actor && room.type == "group" && !admin }) throw ApiError(403, "cannot_delete_for_all")
            purge(room, msgs)
        } else {
            member.hiddenMessageIds += msgs.map { it.id }
            hub.emit(listOf(actor), "messages_deleted", room.id) {
                JsonKit.obj("room_id" to room.id, "message_ids" to msgs.map { m -> m.id }, "delete_for_all" to false)
            }
        }
        return msgs.map { it.id }
    }

    /** Removes [msgs] for all members (deletion for all, auto-delete). */
    fun purge(room: RoomState, msgs: List<StoredMessage>) {
        if (msgs.isEmpty()) return
        msgs.forEach { it.deleted = true; it.pinnedAt = null; it.pinnedBy = null }
        emitRoom(room, "messages_deleted") {
            JsonKit.obj("room_id" to room.id, "message_ids" to msgs.map { m -> m.id }, "delete_for_all" to true)
        }
    }

    fun addMember(room: RoomState, user: UserAccount, role: String = "member", actor: String? = null) {
        if (user.id in room.members) return
        if (room.members.size >= StubViews.GROUP_MEMBER_LIMIT) throw ApiError(409, "room_full")
        room.members[user.id] = RoomMember(user.id, role, store.now())
        emitRoom(room, "member_added", users = room.members.keys - user.id) {
            JsonKit.obj("room_id" to room.id, "user_id" to user.id, "target_name" to user.label(), "accept_state" to "accepted", "added_by" to actor)
        }
        hub.emit(listOf(user.id), "room_created", room.id) { JsonKit.obj("room_id" to room.id, "room" to views.room(room, user.id)) }
    }

    /** Takes [userId] out of [room] (kick or leave); an emptied group is removed. */
    fun removeMember(room: RoomState, userId: String, actor: String?) {
        val gone = room.members.remove(userId) ?: throw ApiError(404, "not_a_member")
        emitRoom(room, "member_removed", users = room.members.keys + userId) {
            JsonKit.obj("room_id" to room.id, "user_id" to userId, "removed_by" to actor)
        }
        hub.emit(listOf(userId), "room_deleted", room.id) { JsonKit.obj("room_id" to room.id, "reason" to if (actor == userId) "left" else "removed") }
        store.groupCalls[room.id]?.participants?.remove(userId)
        if (room.members.isEmpty()) {
            dropRoom(room)
        } else if (room.type == "group" && gone.role == "admin" && room.members.values.none { it.role == "admin" }) {
            val heir = room.members.values.first()
            heir.role = "admin"
            emitRoom(room, "member_role_changed") { JsonKit.obj("room_id" to room.id, "user_id" to heir.userId, "role" to "admin") }
        }
    }

    /** Deletes [room] for everyone. */
    fun deleteRoomForAll(room: RoomState) {
        emitRoom(room, "room_deleted") { JsonKit.obj("room_id" to room.id, "reason" to "deleted") }
        dropRoom(room)
    }

    private fun dropRoom(room: RoomState) {
        store.rooms.remove(room.id)
        room.messages.forEach { store.messages.remove(it.id) }
        store.groupCalls.remove(room.id)
        store.scheduled.values.removeIf { it.roomId == room.id }
        StubLog.event("room_removed", "room_id" to room.id)
    }

    /** Clears history for [actor] only, or for everyone. */
    fun clearRoom(room: RoomState, actor: String, forMe: Boolean) {
        val member = room.members[actor] ?: throw ApiError(403, "not_a_member")
        if (forMe) {
            member.clearedBeforeSeq = room.nextSeq - 1
            hub.emit(listOf(actor), "room_cleared", room.id, roomType = "room_cleared_for_me") { JsonKit.obj("room_id" to room.id, "for_me" to true) }
        } else {
            if (room.type == "group" && member.role != "admin") throw ApiError(403, "admin_only")
            room.messages.filter { !it.deleted }.forEach { it.deleted = true; it.pinnedAt = null }
            emitRoom(room, "room_cleared") { JsonKit.obj("room_id" to room.id, "for_me" to false) }
        }
    }

    /** Relays typing of [userId] in [roomId] to the other members' sockets. */
    fun typing(userId: String, roomId: String, isTyping: Boolean) {
        val room = store.rooms[roomId] ?: return
        if (userId !in room.members) return
        val payload = JsonKit.obj("room_id" to roomId, "user_id" to userId, "user_name" to store.users[userId]?.label(), "is_typing" to isTyping)
        (room.members.keys - userId).forEach { uid ->
            hub.sendEphemeral(uid, "typing", payload) { it.roomId == null || it.roomId == roomId }
        }
    }

    /** Tells the peers allowed to see [userId]'s last seen that it went on- or offline. */
    fun presenceChanged(userId: String, online: Boolean) {
        val user = store.users[userId] ?: return
        if (!online) user.lastSeenAt = store.now()
        store.rooms.values.filter { userId in it.members }.forEach { room ->
            val payload = JsonKit.obj("room_id" to room.id, "user_id" to userId, "is_online" to online)
            (room.members.keys - userId).filter { store.allows(user, "last_seen", it) }.forEach { uid ->
                hub.sendEphemeral(uid, "presence", payload) { it.roomId == null || it.roomId == room.id }
            }
        }
        StubLog.event("presence", "user_id" to userId, "online" to online)
    }

    /** Publishes the chat push of [msg] to [userId]'s WebSocket-push topics. */
    fun pushChat(room: RoomState, msg: StoredMessage, userId: String) {
        val member = room.members[userId] ?: return
        val muted = member.mutedUntil?.isAfter(store.now()) == true || (member.notificationLevel ?: "all") != "all"
        val group = room.type == "group"
        val title = if (group) room.name else msg.senderName
        val payload = JsonKit.obj(
            "title" to title,
            "message" to previewText(msg),
            "priority" to if (msg.silent || muted) 2 else 5,
            "extras" to JsonKit.obj(
                "selnenor_chat" to JsonKit.obj(
                    "sender_id" to msg.senderId,
                    "message_id" to msg.id,
                    "room_id" to room.id,
                    "room_name" to title,
                    "silent" to (msg.silent || muted),
                    "sender_name" to msg.senderName,
                    "is_group" to group,
                ),
            ),
        )
        hub.push(userId, payload)
    }

    fun previewText(m: StoredMessage): String = when {
        m.mediaType == "poll" -> "📊 " + m.content.ifBlank { "Опрос" }
        m.mediaType == "checklist" -> "☑️ " + m.content.ifBlank { "Список" }
        m.mediaType == "geo" -> "📍 " + m.content.ifBlank { "Геопозиция" }
        m.mediaType == "call" -> "📞 " + m.content.ifBlank { "Звонок" }
        m.content.isNotBlank() -> m.content.take(200)
        m.mediaType == "image" -> "Фото"
        m.mediaType == "video" -> if (m.isRound) "📹 Видео-сообщение" else "Видео"
        m.mediaType == "voice" -> "🎤 Голосовое сообщение"
        else -> "Файл"
    }

    /** Posts a scheduled message now. */
    fun sendScheduled(s: ScheduledMessageState): StoredMessage? {
        val room = store.rooms[s.roomId] ?: return null
        val sender = store.users[s.senderId] ?: return null
        if (sender.id !in room.members) return null
        val blob = s.blobId?.let { store.blobs[it] }
        val msg = postMessage(room, sender) {
            content = s.content
            clientId = s.clientId
            replyToId = s.replyToId
            entities = s.entities
            if (blob != null) applyBlob(this, blob, s.mediaType)
        }
        s.status = "sent"
        s.sentMessageId = msg.id
        s.updatedAt = store.now()
        hub.emit(listOf(s.senderId), "scheduled_message_updated", s.roomId) { JsonKit.obj("message" to views.scheduled(s)) }
        return msg
    }

    /** Fills a message's media fields from an uploaded blob. */
    fun applyBlob(m: StoredMessage, blob: MediaBlob, explicitType: String?) {
        m.blobId = blob.id
        m.mediaFileName = blob.fileName
        m.mediaMimeType = blob.mime
        m.mediaFileSize = blob.bytes.size.toLong()
        m.mediaType = explicitType ?: mediaTypeFor(blob.mime)
        if (m.mediaType == "image" && m.mediaWidth == null) {
            MediaImages.size(blob.bytes)?.let { (w, h) -> m.mediaWidth = w; m.mediaHeight = h }
        }
    }

    fun mediaTypeFor(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    /** Checks that [me] may post in [room] (blocking in private rooms). */
    fun checkCanPost(room: RoomState, me: UserAccount) {
        store.membership(room.id, me.id)
        if (room.type == "private") {
            val other = room.members.keys.first { it != me.id }
            if (store.isBlocked(other, me.id) || store.isBlocked(me.id, other)) throw ApiError(403, "blocked")
        }
    }

    /** An earlier message with this client id from [me], for retried sends. */
    fun duplicate(room: RoomState, me: UserAccount, clientId: String?): StoredMessage? =
        clientId?.takeIf { it.isNotBlank() }?.let { id -> room.messages.lastOrNull { it.senderId == me.id && it.clientId == id && !it.deleted } }

    /** [id] when it is a message of [room], else null. */
    fun replyIn(room: RoomState, id: String?): String? = id?.let { store.messages[it] }?.takeIf { it.roomId == room.id }?.id

    /** Timed work: due scheduled messages are sent and expired (auto-delete) messages removed. */
    fun sweep(now: Instant) {
        store.scheduled.values.filter { it.status == "pending" && !it.scheduledAt.isAfter(now) }.toList().forEach { sendScheduled(it) }
        store.rooms.values.toList().forEach { room ->
            val expired = room.messages.filter { !it.deleted && it.expiresAt?.isAfter(now) == false }
            if (expired.isNotEmpty()) purge(room, expired)
        }
    }

    /** Room JSON for a `room_updated` event. */
    fun roomUpdated(room: RoomState, extra: JsonObject) {
        emitRoom(room, "room_updated") { JsonKit.obj("room_id" to room.id).also { o -> extra.entrySet().forEach { (k, v) -> o.add(k, v) } } }
    }
}
