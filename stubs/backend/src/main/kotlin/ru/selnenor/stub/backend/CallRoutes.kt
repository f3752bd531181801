/*
 * Backend stand-in (stubs/backend), not the product's server: call history, ICE servers, group calls.
 */
package ru.selnenor.stub.backend

/**
 * `call/history` (newest first; `before` is epoch ms of `created_at`), `call/ice-servers` (the
 * STUN URL of [StubSettings.stunUrl]) and group calls: `call/group/{roomId}` (active call),
 * `.../start {call_type}` and `.../join`.
 */
class CallRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store

    override fun register(router: Router) {
        router.get("call/history") { c ->
            val limit = c.queryInt("limit", 50).coerceIn(1, 200)
            val before = c.query("before")?.toLongOrNull()
            val list = store.calls.values.asSequence()
                .filter { (it.callerId == c.me.id || it.calleeId == c.me.id) && !it.open }
                .filter { before == null || it.createdAt.toEpochMilli() < before }
                .sortedByDescending { it.createdAt }.take(limit).map { ctx.views.callRecord(it) }.toList()
            Replies.ok("calls" to list)
        }
        router.get("call/ice-servers") { Replies.ok("ice_servers" to listOf(JsonKit.obj("urls" to listOf(store.settings.stunUrl)))) }
        router.get("call/group/{roomId}") { c -> Replies.json(ctx.calls.groupActive(store.membership(c.path("roomId"), c.me.id).first)) }
        router.post("call/group/{roomId}/start") { c ->
            val room = store.membership(c.path("roomId"), c.me.id).first
            Replies.json(ctx.calls.groupStart(room, c.me, c.json.str("call_type")?.ifBlank { null } ?: "audio"))
        }
        router.post("call/group/{roomId}/join") { c -> Replies.json(ctx.calls.groupJoin(store.membership(c.path("roomId"), c.me.id).first, c.me)) }
    }
}
