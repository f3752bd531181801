/*
 * Backend stand-in (stubs/backend), not the product's server: rooms and membership.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * `chat/rooms*` for the rooms themselves: list, private and group creation, members and roles,
 * name and description, avatar, delete or leave, mute, notification level, chat-list pin, clear,
 * auto-delete, allowed reactions, accept/decline of a message request, read marks and upload
 * progress. Group roles are `admin` (the creator starts as one) and `member`; only admins may
 * rename, remove others, change roles, delete the group, clear it for everyone or change reactions
 * and auto-delete, and nobody but the creator may remove or demote the creator; any member may add
 * members. A user may pin
 * [FREE_PINS] rooms, [PREMIUM_PINS] with premium.
 */
class RoomRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val engine = ctx.engine
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.get("chat/rooms") { c -> listRooms(c.me) }
        router.post("chat/rooms/private") { c ->
            val other = store.user(c.required("target_user_id"))
            Replies.json(views.room(engine.ensurePrivateRoom(c.me, other), c.me.id))
        }
        router.post("chat/rooms/group") { c -> createGroup(c) }
        router.patch("chat/rooms/{roomId}") { c -> updateRoom(c) }
        router.delete("chat/rooms/{roomId}") { c -> deleteRoom(c) }
        router.get("chat/rooms/{roomId}/members") { c -> Replies.json(views.members(store.membership(c.path("roomId"), c.me.id).first, c.me.id)) }
        router.post("chat/rooms/{roomId}/members") { c -> addMembers(c) }
        router.delete("chat/rooms/{roomId}/members/{userId}") { c -> removeMember(c) }
        router.put("chat/rooms/{roomId}/members/{userId}/role") { c -> setRole(c) }
        router.post("chat/rooms/{roomId}/read") { c ->
            engine.markRead(store.membership(c.path("roomId"), c.me.id).first, c.me.id, c.json.str("message_id"))
            Replies.ok("status" to "ok")
        }
        router.post("chat/rooms/{roomId}/accept") { c -> setAccept(c, "accepted") }
        router.post("chat/rooms/{roomId}/decline") { c -> setAccept(c, "declined") }
        router.post("chat/rooms/{roomId}/mute") { c -> mute(c) }
        router.post("chat/rooms/{roomId}/notification-level") { c ->
            val (_, m) = store.membership(c.path("roomId"), c.me.id)
            m.notificationLevel = c.required("notification_level").takeIf { it != "all" }
            Replies.ok("status" to "ok", "notification_level" to (m.notificationLevel ?: "all"))
        }
        router.post("chat/rooms/{roomId}/pin") { c -> pin(c) }
        router.delete("chat/rooms/{roomId}/pin") { c -> unpin(c) }
        router.post("chat/rooms/{roomId}/clear") { c ->
            engine.clearRoom(store.membership(c.path("roomId"), c.me.id).first, c.me.id, c.queryBool("for_me"))
            Replies.ok("status" to "cleared")
        }
        router.post("chat/rooms/{roomId}/wipe-history") { c ->
            engine.clearRoom(store.membership(c.path("roomId"), c.me.id).first, c.me.id, forMe = false)
            Replies.ok("status" to "wiped")
        }
        router.put("chat/rooms/{roomId}/auto-delete") { c -> autoDelete(c) }
        router.put("chat/rooms/{roomId}/allowed-reactions") { c -> allowedReactions(c, c.json.strList("allowed_reactions") ?: throw ApiError(400, "missing_allowed_reactions")) }
        router.delete("chat/rooms/{roomId}/allowed-reactions") { c -> allowedReactions(c, null) }
        router.post("chat/rooms/{roomId}/avatar") { c -> roomAvatar(c, upload = true) }
        router.delete("chat/rooms/{roomId}/avatar") { c -> roomAvatar(c, upload = false) }
        router.post("chat/rooms/{roomId}/upload-progress") { c -> uploadProgress(c) }
    }

    private fun listRooms(me: UserAccount) = run {
        val rooms = store.rooms.values.filter { r -> r.members[me.id]?.let { it.hiddenAt == null } == true }
            .sortedByDescending { it.lastActivity }
            .map { views.room(it, me.id) }
        Replies.ok("rooms" to rooms)
    }

    private fun createGroup(c: HttpCall) = run {
        val name = c.required("name").trim()
        val ids = (c.json.strList("member_ids") ?: emptyList()).distinct()
        val members = ids.map { store.user(it) }
        members.firstOrNull { store.isBlocked(it.id, c.me.id) }?.let { throw ApiError(403, "blocked", it.id) }
        if (members.size + 1 > StubViews.GROUP_MEMBER_LIMIT) throw ApiError(409, "room_full")
        val room = engine.createRoom("group", name, c.me.id, members.map { it.id })
        Replies.json(views.room(room, c.me.id))
    }

    private fun admin(room: RoomState, m: RoomMember) {
        if (room.type == "group" && m.role != "admin") throw ApiError(403, "admin_only")
    }

    private fun updateRoom(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        if (room.type != "group") throw ApiError(400, "not_a_group")
        admin(room, m)
        val change = JsonObject()
        c.json.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { room.name = it; change.addProperty("name", it) }
        if (c.json.has("description")) {
            room.description = c.json.str("description")?.trim()?.ifEmpty { null }
            change.addProperty("description", room.description.orEmpty())
        }
        engine.roomUpdated(room, change)
        Replies.ok("status" to "updated")
    }

    private fun deleteRoom(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        if (c.queryBool("wipe_mine")) {
            engine.purge(room, room.messages.filter { !it.deleted && it.senderId == c.me.id })
        }
        val hard = c.queryBool("hard")
        when {
            hard && (room.type != "group" || m.role == "admin") -> engine.deleteRoomForAll(room)
            room.type == "group" -> engine.removeMember(room, c.me.id, c.me.id)
            else -> {
                m.hiddenAt = store.now()
                m.clearedBeforeSeq = room.nextSeq - 1
                hub.emit(listOf(c.me.id), "room_hidden_for_me", room.id) { JsonKit.obj("room_id" to room.id) }
            }
        }
        Replies.ok("status" to "deleted")
    }

    private fun addMembers(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        if (room.type != "group") throw ApiError(400, "not_a_group")
        val ids = c.json.strList("user_ids") ?: c.json.strList("member_ids") ?: listOf(c.required("user_id"))
        ids.map { store.user(it) }.forEach { u ->
            if (store.isBlocked(u.id, c.me.id)) throw ApiError(403, "blocked", u.id)
            engine.addMember(room, u, actor = c.me.id)
        }
        Replies.ok("status" to "added")
    }

    private fun removeMember(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        val target = c.path("userId")
        if (target != c.me.id) {
            admin(room, m)
            if (target == room.createdBy) throw ApiError(403, "cannot_remove_creator")
        }
        engine.removeMember(room, target, c.me.id)
        Replies.ok("status" to "removed")
    }

    private fun setRole(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        admin(room, m)
        val target = room.members[c.path("userId")] ?: throw ApiError(404, "not_a_member")
        val role = c.required("role").lowercase()
        if (role != "admin" && role != "member") throw ApiError(400, "invalid_role")
        if (target.userId == room.createdBy && c.me.id != room.createdBy) throw ApiError(403, "cannot_demote_creator")
        target.role = role
        engine.emitRoom(room, "member_role_changed") { JsonKit.obj("room_id" to room.id, "user_id" to target.userId, "role" to role) }
        Replies.ok("status" to "ok")
    }

    private fun setAccept(c: HttpCall, state: String) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        m.acceptState = state
        if (state == "declined") m.hiddenAt = store.now()
        engine.emitRoom(room, "room_accept_state_changed") { JsonKit.obj("room_id" to room.id, "user_id" to c.me.id, "accept_state" to state) }
        Replies.ok("status" to state)
    }

    private fun mute(c: HttpCall) = run {
        val (_, m) = store.membership(c.path("roomId"), c.me.id)
        m.mutedUntil = muteUntil(c.required("duration"), store.now())
        Replies.ok("status" to "ok", "muted_until" to m.mutedUntil)
    }

    private fun pin(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        if (m.pinnedOrder == null) {
            val mine = store.rooms.values.mapNotNull { it.members[c.me.id]?.pinnedOrder }
            val premium = c.me.isPremium(store.now())
            if (mine.size >= if (premium) PREMIUM_PINS else FREE_PINS) throw ApiError(if (premium) 409 else 402, if (premium) "pin_limit" else "premium_required")
            m.pinnedOrder = (mine.maxOrNull() ?: 0) + 1
        }
        hub.emit(listOf(c.me.id), "chat_pin_changed", room.id) { JsonKit.obj("room_id" to room.id, "pinned_order" to m.pinnedOrder) }
        Replies.ok("pinned_order" to m.pinnedOrder)
    }

    private fun unpin(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        m.pinnedOrder = null
        hub.emit(listOf(c.me.id), "chat_pin_changed", room.id) { JsonKit.obj("room_id" to room.id, "pinned_order" to null) }
        Replies.ok("status" to "unpinned")
    }

    private fun autoDelete(c: HttpCall) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        admin(room, m)
        val ttl = c.json.int("ttl_seconds") ?: throw ApiError(400, "missing_ttl_seconds")
        if (ttl < 0) throw ApiError(400, "invalid_ttl_seconds")
        room.autoDeleteTtl = ttl.takeIf { it > 0 }
        engine.roomUpdated(room, JsonKit.obj("auto_delete_ttl_changed" to true, "auto_delete_ttl" to room.autoDeleteTtl))
        Replies.ok("status" to "ok")
    }

    private fun allowedReactions(c: HttpCall, list: List<String>?) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        admin(room, m)
        room.allowedReactions = list?.distinct()
        engine.roomUpdated(room, JsonKit.obj("allowed_reactions_changed" to true, "allowed_reactions" to room.allowedReactions))
        Replies.ok("status" to "ok")
    }

    private fun roomAvatar(c: HttpCall, upload: Boolean) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        if (room.type != "group") throw ApiError(400, "not_a_group")
        admin(room, m)
        room.avatarUrl = if (upload) {
            val f = c.form.file() ?: throw ApiError(400, "missing_file")
            "/media/" + store.saveBlob(f.bytes, f.mime, f.fileName, c.me.id).id
        } else {
            null
        }
        engine.roomUpdated(room, JsonKit.obj("avatar_url" to room.avatarUrl.orEmpty()))
        Replies.ok("avatar_url" to room.avatarUrl)
    }

    private fun uploadProgress(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val ev = c.json.deepCopy()
        if (ev.str("client_id").isNullOrEmpty()) throw ApiError(400, "missing_client_id")
        ev.addProperty("room_id", room.id)
        ev.addProperty("sender_id", c.me.id)
        ev.addProperty("sender_name", c.me.label())
        (room.members.keys - c.me.id).forEach { uid -> hub.sendEphemeral(uid, "upload_progress", ev) { it.roomId == null || it.roomId == room.id } }
        Replies.ok("status" to "ok")
    }

    companion object {
        const val FREE_PINS = 5
        const val PREMIUM_PINS = 10

        /** `forever`, `unmute`/empty, or `<n>s|m|h|d|w` from [now] (the app's mute codes). */
        fun muteUntil(duration: String, now: Instant): Instant? = when (duration) {
            "forever" -> Instant.parse("2099-01-01T00:00:00Z")
            "unmute", "", "off", "0" -> null
            else -> {
                val n = duration.dropLast(1).toLongOrNull() ?: throw ApiError(400, "invalid_duration")
                val unit = when (duration.last()) {
                    's' -> 1L
                    'm' -> 60L
                    'h' -> 3600L
                    'd' -> 86_400L
                    'w' -> 604_800L
                    else -> throw ApiError(400, "invalid_duration")
                }
                now.plusSeconds(n * unit)
            }
        }
    }
}
