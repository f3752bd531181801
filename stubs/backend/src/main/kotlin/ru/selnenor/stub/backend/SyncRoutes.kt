/*
 * Backend stand-in (stubs/backend), not the product's server: the sync difference endpoint.
 */
package ru.selnenor.stub.backend

/**
 * `POST sync/difference {device_id, last_seq, limit}` (the app's repository also sends the cursor
 * as `last_ack_seq`, which is read too): the caller's recorded events after the cursor, as
 * [EventHub.difference] describes.
 */
class SyncRoutes(private val ctx: StubContext) : RouteGroup {
    override fun register(router: Router) {
        router.post("sync/difference") { c ->
            val last = c.json.long("last_seq") ?: c.json.long("last_ack_seq") ?: 0L
            val limit = c.json.int("limit") ?: 500
            Replies.json(ctx.hub.difference(c.me.id, last, limit))
        }
    }
}
