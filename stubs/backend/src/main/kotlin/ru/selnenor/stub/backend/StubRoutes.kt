/*
 * Backend stand-in (stubs/backend), not the product's server: helpers for runs and tests.
 */
package ru.selnenor.stub.backend

/**
 * Paths that are not the app's API but stand for what a run needs from outside:
 * - `GET /_stub/codes?email=` → `{email, code, magic_token, magic_link, expires_at}`, the sign-in
 *   mail (404 when none is pending);
 * - `POST /_stub/family/link-child {code, name, email?, pin?}` → the child device redeeming a
 *   linking code: makes a `child` account guarded by the code's parent and returns its tokens.
 */
class StubRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store

    override fun register(router: Router) {
        router.get("_stub/codes", auth = false) { c ->
            val email = c.query("email")?.trim()?.lowercase() ?: throw ApiError(400, "missing_email")
            val code = store.authCodes[email]?.takeIf { it.expiresAt.isAfter(store.now()) } ?: throw ApiError(404, "no_code")
            Replies.ok(
                "email" to code.email,
                "code" to code.code,
                "magic_token" to code.magicToken,
                "magic_link" to "https://messenger.example/auth/login?t=${code.magicToken}",
                "expires_at" to code.expiresAt,
            )
        }
        router.post("_stub/family/link-child", auth = false) { c -> linkChild(c) }
    }

    private fun linkChild(c: HttpCall) = run {
        val lc = store.linkCodes[c.required("code").trim()]?.takeIf { it.expiresAt.isAfter(store.now()) } ?: throw ApiError(400, "invalid_code")
        if (lc.pin.isNotEmpty() && c.json.str("pin") != lc.pin) throw ApiError(403, "invalid_pin")
        val parent = store.user(lc.parentId)
        val now = store.now()
        val email = c.json.str("email")?.trim()?.lowercase()?.ifEmpty { null }
        if (email != null && store.userByEmail(email) != null) throw ApiError(409, "email_taken")
        val child = UserAccount(store.newId(), email ?: "child-${store.randomHex(4)}@family.local", "child", now).apply {
            displayName = c.required("name").trim()
            onboarded = true
            childPin = lc.pin.ifEmpty { null }
        }
        store.users[child.id] = child
        store.guardians[child.id] = linkedMapOf(parent.id to "admin")
        store.linkCodes.remove(lc.code)
        val s = store.issueSession(child, c.deviceId)
        FamilyRoutes(ctx).notifyLinked(parent.id, child)
        StubLog.event("child_linked", "child_id" to child.id, "parent_id" to parent.id)
        Replies.ok("access_token" to s.accessToken, "refresh_token" to s.refreshToken, "child_id" to child.id, "parent_id" to parent.id)
    }
}
