/*
 * Backend stand-in (stubs/backend), not the product's server: contacts, requests and blocking.
 */
package ru.selnenor.stub.backend

/**
 * `contacts*` and `guardians/contact-requests*`. A request between two users becomes a pair of
 * contacts when the target approves it. When a child takes part, a guardian of that child must
 * approve first (`pending_guardian`, with a `child_contact_request_created` push to the
 * guardians); then the target gets it (`pending`, push `contact_request_created`). A request to
 * someone who already asked you accepts theirs. Requests expire after [REQUEST_TTL_DAYS] days.
 */
class ContactRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.get("contacts") { c -> list(c) }
        router.delete("contacts/{contactId}") { c -> remove(c) }
        router.get("contacts/requests") { c -> requests(c.me.id) }
        router.post("contacts/requests") { c -> create(c) }
        router.post("contacts/requests/{requestId}/approve") { c -> respond(c, "accepted") }
        router.post("contacts/requests/{requestId}/decline") { c -> respond(c, "declined") }
        router.post("contacts/requests/{requestId}/cancel") { c -> cancel(c) }
        router.get("guardians/contact-requests") { c -> guardianList(c.me.id) }
        router.post("guardians/contact-requests/{requestId}/approve") { c -> guardianDecide(c, true) }
        router.post("guardians/contact-requests/{requestId}/decline") { c -> guardianDecide(c, false) }
        router.get("contacts/blocked") { c -> Replies.json(blocked(c.me)) }
        router.post("contacts/block-user") { c -> block(c, true) }
        router.post("contacts/unblock-user") { c -> block(c, false) }
    }

    private fun list(c: HttpCall) = run {
        val search = c.query("search")?.lowercase()
        val role = c.query("role")
        var list = store.contacts.filter { it.ownerId == c.me.id && store.users[it.userId]?.deleted == false }
        if (search != null) list = list.filter { e -> store.users[e.userId]!!.let { it.label().lowercase().contains(search) || it.username.lowercase().contains(search) } }
        if (role != null) list = list.filter { store.users[it.userId]!!.role == role }
        list = when (c.query("sort")) {
            "recent" -> list.sortedByDescending { it.updatedAt }
            else -> list.sortedBy { store.users[it.userId]!!.label().lowercase() }
        }
        Replies.ok("contacts" to list.map { views.contact(it) })
    }

    private fun remove(c: HttpCall) = run {
        val id = c.path("contactId")
        val entry = store.contacts.firstOrNull { it.ownerId == c.me.id && (it.id == id || it.userId == id) } ?: throw ApiError(404, "contact_not_found")
        val dto = views.contact(entry)
        store.contacts.removeIf { (it.ownerId == c.me.id && it.userId == entry.userId) || (it.ownerId == entry.userId && it.userId == c.me.id) }
        Replies.ok("contact" to dto)
    }

    private fun live(r: ContactRequestState): Boolean = r.expiresAt.isAfter(store.now())

    private fun requests(me: String) = run {
        val rs = store.contactRequests.values.filter { live(it) }
        Replies.ok(
            "incoming" to rs.filter { it.targetId == me && it.state == "pending" }.map { views.request(it, me) },
            "outgoing" to rs.filter { it.initiatorId == me && (it.state == "pending" || it.state == "pending_guardian") }.map { views.request(it, me) },
        )
    }

    private fun create(c: HttpCall) = run {
        val me = c.me
        val target = store.user(c.required("target_user_id"))
        if (target.id == me.id) throw ApiError(400, "cannot_add_self")
        if (store.isBlocked(target.id, me.id) || store.isBlocked(me.id, target.id)) throw ApiError(403, "blocked")
        if (store.isContact(me.id, target.id)) throw ApiError(409, "already_contacts")
        val open = store.contactRequests.values.filter { live(it) && (it.state == "pending" || it.state == "pending_guardian") }
        open.firstOrNull { it.initiatorId == me.id && it.targetId == target.id }?.let { return@run Replies.json(views.request(it, me.id)) }
        open.firstOrNull { it.initiatorId == target.id && it.targetId == me.id && it.state == "pending" }?.let {
            accept(it, me.id)
            return@run Replies.json(views.request(it, me.id))
        }
        val now = store.now()
        val needsGuardian = me.role == "child" || target.role == "child"
        val r = ContactRequestState(
            store.newId(), me.id, target.id, c.json.str("request_message").orEmpty().take(300),
            if (needsGuardian) "pending_guardian" else "pending", needsGuardian, now, now.plusSeconds(REQUEST_TTL_DAYS * 86_400L),
        )
        store.contactRequests[r.id] = r
        if (needsGuardian) notifyGuardians(r) else notifyTarget(r)
        StubLog.event("contact_request_created", "request_id" to r.id, "initiator_id" to me.id, "target_id" to target.id, "state" to r.state)
        Replies.json(views.request(r, me.id))
    }

    private fun notifyTarget(r: ContactRequestState) {
        val from = store.users[r.initiatorId] ?: return
        hub.emit(listOf(r.targetId), "contact_request_created", null) { views.request(r, it) }
        hub.push(
            r.targetId,
            JsonKit.obj(
                "title" to from.label(),
                "message" to "Запрос в контакты",
                "extras" to JsonKit.obj(
                    "selnenor" to JsonKit.obj(
                        "type" to "contact_request_created",
                        "request_id" to r.id,
                        "initiator_id" to from.id,
                        "initiator_name" to from.label(),
                        "initiator_username" to from.username,
                    ),
                ),
            ),
        )
    }

    private fun notifyGuardians(r: ContactRequestState) {
        val from = store.users[r.initiatorId] ?: return
        val target = store.users[r.targetId] ?: return
        val children = listOf(from, target).filter { it.role == "child" }
        for (child in children) {
            val guardians = store.guardiansOf(child.id).keys
            hub.emit(guardians, "child_contact_request_created", null) { views.request(r, it) }
            guardians.forEach { g ->
                hub.push(
                    g,
                    JsonKit.obj(
                        "title" to child.label(),
                        "message" to "Запрос в контакты ждёт одобрения",
                        "extras" to JsonKit.obj(
                            "selnenor" to JsonKit.obj(
                                "type" to "child_contact_request_created",
                                "request_id" to r.id,
                                "child_id" to child.id,
                                "child_name" to child.label(),
                                "initiator_id" to from.id,
                                "initiator_name" to from.label(),
                                "initiator_username" to from.username,
                                "target_display_name" to target.label(),
                                "target_username" to target.username,
                            ),
                        ),
                    ),
                )
            }
        }
    }

    private fun accept(r: ContactRequestState, by: String) {
        val now = store.now()
        r.state = "accepted"
        r.respondedByUserId = by
        r.respondedAt = now
        r.updatedAt = now
        if (!store.isContact(r.initiatorId, r.targetId)) store.contacts += ContactEntry(store.newId(), r.initiatorId, r.targetId, r.id, now)
        if (!store.isContact(r.targetId, r.initiatorId)) store.contacts += ContactEntry(store.newId(), r.targetId, r.initiatorId, r.id, now)
        store.privateRoomOf(r.initiatorId, r.targetId)?.let { room ->
            room.members.values.filter { it.acceptState == "pending_accept" }.forEach { m ->
                m.acceptState = "accepted"
                ctx.engine.emitRoom(room, "room_accept_state_changed") { JsonKit.obj("room_id" to room.id, "user_id" to m.userId, "accept_state" to "accepted") }
            }
        }
        hub.emit(listOf(r.initiatorId, r.targetId), "contact_request_updated", null) { views.request(r, it) }
    }

    private fun request(c: HttpCall) = store.contactRequests[c.path("requestId")]?.takeIf { live(it) } ?: throw ApiError(404, "request_not_found")

    private fun respond(c: HttpCall, state: String) = run {
        val r = request(c)
        if (r.targetId != c.me.id) throw ApiError(403, "not_the_target")
        if (r.state != "pending") throw ApiError(409, "request_${r.state}")
        if (state == "accepted") {
            accept(r, c.me.id)
        } else {
            r.state = state
            r.respondedByUserId = c.me.id
            r.respondedAt = store.now()
            r.updatedAt = r.respondedAt!!
            hub.emit(listOf(r.initiatorId, r.targetId), "contact_request_updated", null) { views.request(r, it) }
        }
        val contact = store.contacts.firstOrNull { it.ownerId == c.me.id && it.userId == r.initiatorId && state == "accepted" }
        Replies.ok("request" to views.request(r, c.me.id), "contact" to contact?.let { views.contact(it) })
    }

    private fun cancel(c: HttpCall) = run {
        val r = request(c)
        if (r.initiatorId != c.me.id) throw ApiError(403, "not_the_initiator")
        if (r.state != "pending" && r.state != "pending_guardian") throw ApiError(409, "request_${r.state}")
        r.state = "cancelled"
        r.updatedAt = store.now()
        hub.emit(listOf(r.initiatorId, r.targetId), "contact_request_updated", null) { views.request(r, it) }
        Replies.ok("request" to views.request(r, c.me.id))
    }

    private fun guarded(r: ContactRequestState, guardian: String) =
        guardian in store.guardiansOf(r.initiatorId) || guardian in store.guardiansOf(r.targetId)

    private fun guardianList(me: String) = Replies.ok(
        "requests" to store.contactRequests.values.filter { live(it) && it.state == "pending_guardian" && guarded(it, me) }.map { views.request(it, me) },
    )

    private fun guardianDecide(c: HttpCall, approve: Boolean) = run {
        val r = request(c)
        if (!guarded(r, c.me.id)) throw ApiError(403, "not_a_guardian")
        if (r.state != "pending_guardian") throw ApiError(409, "request_${r.state}")
        r.updatedAt = store.now()
        if (approve) {
            r.approvedByGuardianId = c.me.id
            r.state = "pending"
            notifyTarget(r)
        } else {
            r.state = "declined"
            r.respondedByUserId = c.me.id
            r.respondedAt = r.updatedAt
            hub.emit(listOf(r.initiatorId, r.targetId), "contact_request_updated", null) { views.request(r, it) }
        }
        Replies.ok("request" to views.request(r, c.me.id))
    }

    private fun blocked(u: UserAccount) = JsonKit.obj(
        "blocked" to u.blocked.mapNotNull { (id, at) ->
            val b = store.users[id] ?: return@mapNotNull null
            JsonKit.obj("user_id" to id, "display_name" to b.label(), "username" to b.username, "avatar_url" to b.avatarUrl.orEmpty(), "blocked_at" to at)
        },
    )

    private fun block(c: HttpCall, on: Boolean) = run {
        val target = store.user(c.required("user_id"))
        if (target.id == c.me.id) throw ApiError(400, "cannot_block_self")
        if (on) c.me.blocked.putIfAbsent(target.id, store.now()) else c.me.blocked.remove(target.id)
        StubLog.event(if (on) "user_blocked" else "user_unblocked", "user_id" to c.me.id, "target_id" to target.id)
        Replies.json(blocked(c.me))
    }

    companion object {
        const val REQUEST_TTL_DAYS = 30L
    }
}
