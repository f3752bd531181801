/*
 * Backend stand-in (stubs/backend), not the product's server: sign-in, tokens, account and privacy.
 */
package ru.selnenor.stub.backend

/**
 * `auth/...` (e-mail code, magic link, refresh, me, profile, username, avatar, onboarding, account
 * deletion), `me/privacy...` and user lookup (`users/...`). A sent code is written to the log as
 * `event=auth_code email=... code=...` and kept for `GET /_stub/codes?email=`; codes live
 * [CODE_TTL_SECONDS] and allow [MAX_ATTEMPTS] wrong tries. Usernames are 3-32 of `[A-Za-z0-9_]`
 * starting with a letter; those shorter than 5 are reserved for premium.
 */
class AuthRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views

    override fun register(router: Router) {
        router.post("auth/send-code", auth = false) { c -> sendCode(c.required("email").trim()) }
        router.post("auth/verify-code", auth = false) { c -> verifyCode(c) }
        router.post("auth/verify-magic", auth = false) { c -> verifyMagic(c) }
        router.post("auth/refresh", auth = false) { c -> refresh(c) }
        router.get("auth/me") { c -> Replies.json(views.me(c.me)) }
        router.put("auth/profile") { c -> updateProfile(c) }
        router.get("auth/check-username") { c -> Replies.json(checkUsername(c.me, c.query("username").orEmpty())) }
        router.put("auth/username") { c -> Replies.ok("username" to setUsername(c.me, c.required("username"))) }
        router.post("auth/avatar") { c -> uploadAvatar(c) }
        router.delete("auth/avatar") { c -> c.me.avatarUrl = null; Replies.ok("status" to "deleted") }
        router.post("auth/onboarding-complete") { c -> completeOnboarding(c) }
        router.post("auth/onboarding-skip") { c -> c.me.onboarded = true; Replies.ok("status" to "skipped") }
        router.post("auth/delete-account") { c -> deleteAccount(c.me) }
        router.get("me/privacy") { c -> Replies.json(privacy(c.me)) }
        router.put("me/privacy") { c -> updatePrivacy(c) }
        router.get("me/privacy/exceptions") { c -> Replies.json(exceptions(c.me, c.query("category").orEmpty())) }
        router.post("me/privacy/exceptions") { c -> setException(c) }
        router.delete("me/privacy/exceptions") { c -> deleteException(c) }
        router.get("users/by-username/{username}") { c -> userByUsername(c) }
        router.get("users/search") { c -> searchUsers(c) }
        router.get("users/{userId}/profile") { c -> Replies.json(views.peerProfile(store.user(c.path("userId")), c.me.id)) }
    }

    private fun sendCode(email: String) = run {
        if (!EMAIL.matches(email)) throw ApiError(400, "invalid_email")
        val now = store.now()
        val code = AuthCode(email.lowercase(), store.digits(6), store.randomHex(16), now, now.plusSeconds(CODE_TTL_SECONDS))
        store.authCodes[code.email] = code
        // The code is never sent by e-mail here. It and the magic-link token only go to the log
        // and stay in store.authCodes, where a run reads them from the log or from GET
        // /_stub/codes.
        StubLog.event("auth_code", "email" to code.email, "code" to code.code)
        StubLog.event("auth_magic_link", "email" to code.email, "token" to code.magicToken, "link" to "https://messenger.example/auth/login?t=${code.magicToken}")
        Replies.ok("status" to "sent", "expires_in" to CODE_TTL_SECONDS)
    }

    private fun verifyCode(c: HttpCall) = run {
        val email = c.required("email").trim().lowercase()
        val entry = store.authCodes[email] ?: throw ApiError(400, "invalid_code")
        if (entry.expiresAt.isBefore(store.now())) {
            store.authCodes.remove(email)
            throw ApiError(400, "code_expired")
        }
        if (entry.code != c.required("code").trim()) {
            if (++entry.attempts >= MAX_ATTEMPTS) store.authCodes.remove(email)
            throw ApiError(400, "invalid_code")
        }
        store.authCodes.remove(email)
        val user = signIn(email)
        val s = store.issueSession(user, c.deviceId)
        Replies.ok("access_token" to s.accessToken, "refresh_token" to s.refreshToken, "needs_onboarding" to !user.onboarded)
    }

    private fun verifyMagic(c: HttpCall) = run {
        val token = c.required("token")
        val entry = store.authCodes.values.firstOrNull { it.magicToken == token && it.expiresAt.isAfter(store.now()) }
            ?: throw ApiError(400, "invalid_code")
        store.authCodes.remove(entry.email)
        val user = signIn(entry.email)
        val s = store.issueSession(user, c.deviceId)
        Replies.ok("access_token" to s.accessToken, "refresh_token" to s.refreshToken, "email" to user.email, "needs_onboarding" to !user.onboarded)
    }

    private fun signIn(email: String): UserAccount {
        store.userByEmail(email)?.let { return it }
        val u = UserAccount(store.newId(), email, "parent", store.now())
        store.users[u.id] = u
        StubLog.event("user_created", "user_id" to u.id, "email" to email)
        // Every account has its "saved messages" room from the start; the app only opens it.
        ctx.engine.ensurePrivateRoom(u, u)
        return u
    }

    private fun refresh(c: HttpCall) = run {
        val old = store.sessionsByRefresh[c.json.str("refresh_token").orEmpty()]
            ?: return@run Replies.error(401, "invalid_refresh_token")
        val user = store.users[old.userId]?.takeIf { !it.deleted } ?: return@run Replies.error(401, "invalid_refresh_token")
        store.sessionsByRefresh.remove(old.refreshToken)
        store.sessionsByAccess.remove(old.accessToken)
        val s = store.issueSession(user, c.deviceId.ifEmpty { old.deviceId })
        StubLog.event("token_refreshed", "user_id" to user.id, "device_id" to s.deviceId)
        Replies.ok("access_token" to s.accessToken, "refresh_token" to s.refreshToken, "needs_onboarding" to !user.onboarded)
    }

    private fun updateProfile(c: HttpCall) = run {
        val u = c.me
        val j = c.json
        j.str("display_name")?.let { u.displayName = it.trim() }
        j.str("name")?.let { u.name = it.trim() }
        j.str("last_name")?.let { u.lastName = it.trim() }
        j.str("phone")?.let { u.phone = it.trim() }
        j.bool("phone_visible")?.let { u.phoneVisible = it }
        j.str("birth_date")?.let { u.birthDate = it.trim() }
        j.bool("birth_date_visible")?.let { u.birthDateVisible = it }
        j.str("about")?.let { u.about = it.take(300) }
        j.str("avatar_icon")?.let { u.avatarIcon = it }
        Replies.json(views.me(u))
    }

    private fun checkUsername(me: UserAccount, raw: String) = run {
        val name = raw.trim().removePrefix("@")
        val valid = USERNAME.matches(name)
        val reserved = valid && name.length < 5
        val owner = store.userByUsername(name)
        val available = valid && (owner == null || owner.id == me.id) && (!reserved || me.isPremium(store.now()))
        JsonKit.obj("username" to name, "available" to available, "premium_reserved" to reserved)
    }

    private fun setUsername(me: UserAccount, raw: String): String {
        val name = raw.trim().removePrefix("@")
        if (name.isEmpty() && me.username.isNotEmpty()) {
            me.username = ""
            return ""
        }
        if (!USERNAME.matches(name)) throw ApiError(400, "invalid_username")
        val owner = store.userByUsername(name)
        if (owner != null && owner.id != me.id) throw ApiError(409, "username_taken")
        if (name.length < 5 && !me.isPremium(store.now())) throw ApiError(402, "premium_required")
        me.username = name
        return name
    }

    private fun uploadAvatar(c: HttpCall) = run {
        val file = c.form.file() ?: throw ApiError(400, "missing_file")
        val blob = store.saveBlob(file.bytes, file.mime, file.fileName, c.me.id)
        c.me.avatarUrl = "/media/${blob.id}"
        Replies.ok("avatar_url" to c.me.avatarUrl)
    }

    private fun completeOnboarding(c: HttpCall) = run {
        val u = c.me
        c.json.str("display_name")?.takeIf { it.isNotBlank() }?.let { u.displayName = it.trim() }
        c.json.str("username")?.takeIf { it.isNotBlank() }?.let { setUsername(u, it) }
        u.onboarded = true
        Replies.json(views.me(u))
    }

    private fun deleteAccount(u: UserAccount) = run {
        store.rooms.values.filter { u.id in it.members }.toList().forEach { room ->
            if (room.type == "group") ctx.engine.removeMember(room, u.id, u.id) else ctx.engine.deleteRoomForAll(room)
        }
        store.contacts.removeIf { it.ownerId == u.id || it.userId == u.id }
        store.pushSubs.values.removeIf { it.userId == u.id }
        store.devices.values.removeIf { it.userId == u.id }
        store.revokeSessions(u.id)
        ctx.hub.closeSockets(u.id, null, "account_deleted")
        u.deleted = true
        u.username = ""
        StubLog.event("account_deleted", "user_id" to u.id)
        Replies.ok("status" to "deleted")
    }

    private fun privacy(u: UserAccount) = JsonKit.el(u.privacy)

    private fun updatePrivacy(c: HttpCall) = run {
        val u = c.me
        for (key in u.privacy.keys.toList()) {
            val v = c.json.str(key) ?: continue
            if (v !in PRIVACY_VALUES) throw ApiError(400, "invalid_value", "$key=$v")
            if (key == "read_receipts" && v == "nobody" && !u.isPremium(store.now())) throw ApiError(402, "premium_required")
            val was = u.privacy.put(key, v)
            if (key == "read_receipts" && (was == "nobody") != (v == "nobody")) readReceiptsChanged(u, v == "nobody")
        }
        Replies.json(privacy(u))
    }

    /** Tells the user's rooms that its read receipts are now hidden or shown. */
    private fun readReceiptsChanged(u: UserAccount, hidden: Boolean) {
        store.rooms.values.filter { u.id in it.members }.forEach { room ->
            ctx.engine.emitRoom(room, "read_receipt_visibility") {
                JsonKit.obj("room_id" to room.id, "hidden" to hidden, "actor_user_id" to u.id, "last_read_seq" to room.members[u.id]?.lastReadSeq)
            }
        }
    }

    private fun exceptions(u: UserAccount, category: String) = JsonKit.obj(
        "exceptions" to u.privacyExceptions[category].orEmpty().map { (id, kind) ->
            val t = store.users[id]
            JsonKit.obj("target_user_id" to id, "kind" to kind, "display_name" to t?.label().orEmpty(), "username" to t?.username.orEmpty())
        },
    )

    private fun setException(c: HttpCall) = run {
        val category = c.required("category")
        if (category !in c.me.privacy) throw ApiError(400, "invalid_category")
        val target = store.user(c.required("target_user_id"))
        val kind = c.required("kind").lowercase()
        if (kind != "always_allow" && kind != "never_allow") throw ApiError(400, "invalid_kind")
        c.me.privacyExceptions.getOrPut(category) { LinkedHashMap() }[target.id] = kind
        Replies.json(exceptions(c.me, category))
    }

    private fun deleteException(c: HttpCall) = run {
        val category = c.query("category") ?: throw ApiError(400, "missing_category")
        c.me.privacyExceptions[category]?.remove(c.query("target_user_id").orEmpty())
        Replies.json(exceptions(c.me, category))
    }

    private fun userByUsername(c: HttpCall) = run {
        val u = store.userByUsername(c.path("username"))?.takeIf { !store.isBlocked(it.id, c.me.id) } ?: throw ApiError(404, "user_not_found")
        Replies.json(views.publicUser(u))
    }

    private fun searchUsers(c: HttpCall) = run {
        val q = c.query("query")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
        val limit = c.queryInt("limit", 20).coerceIn(1, 100)
        val hits = if (q.length < 2) emptyList() else store.users.values.asSequence()
            .filter { !it.deleted && it.id != c.me.id && !store.isBlocked(it.id, c.me.id) }
            .filter { u ->
                u.username.lowercase().startsWith(q) || u.email.equals(q, true) ||
                    (store.allows(u, "findable_by_name", c.me.id) && u.label().lowercase().contains(q))
            }
            .take(limit).map { views.publicUser(it) }.toList()
        Replies.ok("users" to hits)
    }

    companion object {
        const val CODE_TTL_SECONDS = 600L
        const val MAX_ATTEMPTS = 5
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val USERNAME = Regex("[A-Za-z][A-Za-z0-9_]{2,31}")
        val PRIVACY_VALUES = setOf("everybody", "contacts", "nobody")
    }
}
