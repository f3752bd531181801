/*
 * Backend stand-in (stubs/backend), not the product's server: children and guardians.
 */
package ru.selnenor.stub.backend

/**
 * `family/...`: children of a guardian, linking codes (6 digits, [CODE_TTL_SECONDS]), child PINs,
 * co-guardians (`family/link` adds the parent with that e-mail as a `member` guardian of all the
 * caller's children), removing guardians and handing over the `admin` role. The child side of
 * linking is `POST /_stub/family/link-child` ([StubRoutes]), what the child app would call.
 */
class FamilyRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.get("family/children") { c ->
            Replies.ok(
                "children" to store.childrenOf(c.me.id).map {
                    JsonKit.obj("id" to it.id, "email" to it.email, "name" to it.label(), "guardian_role" to store.guardiansOf(it.id)[c.me.id])
                },
            )
        }
        router.post("family/generate-code") { c -> generate(c) }
        router.post("family/change-pin") { c -> changePin(c) }
        router.post("family/link") { c -> linkParent(c) }
        router.post("family/remove-parent") { c -> removeParent(c) }
        router.post("family/transfer-admin") { c -> transferAdmin(c) }
        router.get("family/guardians") { c ->
            val child = store.user(c.query("child_id") ?: throw ApiError(400, "missing_child_id"))
            val g = store.guardiansOf(child.id)
            if (c.me.id !in g && c.me.id != child.id) throw ApiError(403, "not_a_guardian")
            Replies.ok(
                "guardians" to g.mapNotNull { (id, role) ->
                    store.users[id]?.let { JsonKit.obj("id" to id, "email" to it.email, "name" to it.label(), "guardian_role" to role) }
                },
            )
        }
    }

    private fun generate(c: HttpCall) = run {
        if (c.me.role == "child") throw ApiError(403, "parents_only")
        val pin = c.json.str("pin").orEmpty()
        if (pin.isNotEmpty() && !PIN.matches(pin)) throw ApiError(400, "invalid_pin")
        store.linkCodes.values.removeIf { it.parentId == c.me.id || it.expiresAt.isBefore(store.now()) }
        var code: String
        do code = store.digits(6) while (code in store.linkCodes)
        val lc = LinkCode(code, c.me.id, pin, store.now().plusSeconds(CODE_TTL_SECONDS))
        store.linkCodes[code] = lc
        StubLog.event("link_code", "parent_id" to c.me.id, "code" to code)
        Replies.ok("code" to code, "expires_at" to lc.expiresAt)
    }

    private fun childOfAdmin(c: HttpCall, childId: String): UserAccount {
        val child = store.user(childId)
        if (store.guardiansOf(child.id)[c.me.id] != "admin") throw ApiError(403, "admin_guardian_only")
        return child
    }

    private fun changePin(c: HttpCall) = run {
        val child = childOfAdmin(c, c.required("child_id"))
        val pin = c.required("pin")
        if (!PIN.matches(pin)) throw ApiError(400, "invalid_pin")
        child.childPin = pin
        hub.push(child.id, JsonKit.obj("title" to "PIN", "message" to "", "extras" to JsonKit.obj("selnenor" to JsonKit.obj("type" to "pin_changed", "child_id" to child.id))))
        Replies.ok("status" to "ok")
    }

    private fun linkParent(c: HttpCall) = run {
        val other = store.userByEmail(c.required("parent_email").trim()) ?: throw ApiError(404, "user_not_found")
        if (other.role == "child" || other.id == c.me.id) throw ApiError(400, "invalid_parent")
        val mine = store.childrenOf(c.me.id).filter { store.guardiansOf(it.id)[c.me.id] == "admin" }
        if (mine.isEmpty()) throw ApiError(409, "no_children")
        mine.forEach { child ->
            store.guardians.getValue(child.id).putIfAbsent(other.id, "member")
            notifyLinked(other.id, child)
        }
        Replies.ok("status" to "linked", "children" to mine.size.toString())
    }

    private fun removeParent(c: HttpCall) = run {
        val child = childOfAdmin(c, c.required("child_id"))
        val target = c.required("target_parent_id")
        val g = store.guardians.getValue(child.id)
        if (target !in g) throw ApiError(404, "not_a_guardian")
        if (target == c.me.id && g.size == 1) throw ApiError(409, "last_guardian")
        g.remove(target)
        if (g.values.none { it == "admin" }) g.entries.first().setValue("admin")
        Replies.ok("status" to "removed")
    }

    private fun transferAdmin(c: HttpCall) = run {
        val child = childOfAdmin(c, c.required("child_id"))
        val target = c.required("target_parent_id")
        val g = store.guardians.getValue(child.id)
        if (target !in g) throw ApiError(404, "not_a_guardian")
        g[target] = "admin"
        if (target != c.me.id) g[c.me.id] = "member"
        Replies.ok("status" to "transferred")
    }

    /** Tells [parentId] that [child] is now linked (push and `child_linked` event). */
    fun notifyLinked(parentId: String, child: UserAccount) {
        hub.emit(listOf(parentId), "child_linked", null) { JsonKit.obj("child_id" to child.id, "child_name" to child.label()) }
        hub.push(
            parentId,
            JsonKit.obj(
                "title" to child.label(),
                "message" to "Устройство ребёнка подключено",
                "extras" to JsonKit.obj("selnenor" to JsonKit.obj("type" to "child_linked", "child_id" to child.id, "child_name" to child.label())),
            ),
        )
    }

    companion object {
        const val CODE_TTL_SECONDS = 600L
        val PIN = Regex("\\d{4,8}")
    }
}
