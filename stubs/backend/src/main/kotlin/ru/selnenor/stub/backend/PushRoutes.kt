/*
 * Backend stand-in (stubs/backend), not the product's server: push registration, probes, log ingest.
 */
package ru.selnenor.stub.backend

/**
 * `push/register|refresh|revoke|probe|probe-result` and `logs/ingest`. One registration per user
 * and device; a newer one replaces it. A probe is really sent only over transport `websocket`
 * (through [PushRelay]); FCM and RuStore cannot be reached from here, so their probes answer
 * `dispatched: false` with reason `transport_unavailable`. Ingested client logs are written to the
 * server log as `event=client_log` and the last [MAX_LOGS] kept.
 */
class PushRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store

    override fun register(router: Router) {
        router.post("push/register") { c -> register(c) }
        router.post("push/refresh") { c -> register(c) }
        router.post("push/revoke") { c ->
            val device = c.json.str("device_id")?.ifBlank { null } ?: c.deviceId
            val sub = store.pushSubs["${c.me.id}|$device"]
            val transport = c.json.str("transport")
            if (sub != null && (transport == null || transport == sub.transport)) store.pushSubs.remove("${c.me.id}|$device")
            Replies.ok("status" to "revoked")
        }
        router.post("push/probe") { c -> probe(c) }
        router.post("push/probe-result") { c ->
            val id = c.required("probe_id")
            val p = store.probes[id] ?: throw ApiError(404, "probe_not_found")
            listOf("received", "latency_ms", "downgrade_to").forEach { k -> c.json.get(k)?.let { p.add(k, it) } }
            StubLog.event("push_probe_result", "probe_id" to id, "received" to c.json.bool("received"), "latency_ms" to c.json.long("latency_ms"))
            Replies.ok("status" to "recorded")
        }
        router.post("logs/ingest", auth = false) { c -> ingest(c) }
    }

    private fun register(c: HttpCall) = run {
        val device = c.required("device_id")
        val key = "${c.me.id}|$device"
        val sub = store.pushSubs.getOrPut(key) { PushSubscription(store.newId(), c.me.id, device, store.now()) }
        sub.platform = c.json.str("platform") ?: "android"
        sub.appVariant = c.json.str("app_variant").orEmpty()
        sub.transport = c.json.str("transport") ?: "google"
        sub.endpoint = c.json.str("endpoint")?.ifBlank { null }
        sub.meta = c.json.objOrNull("meta")
        sub.status = "active"
        sub.lastSeenAt = store.now()
        if (sub.transport == "websocket" && (sub.endpoint == null || !PushRelay.TOPIC.matches(sub.endpoint!!))) throw ApiError(400, "invalid_endpoint")
        store.touchDevice(c.me.id, device).appVariant = sub.appVariant
        StubLog.event("push_registered", "user_id" to c.me.id, "device_id" to device, "transport" to sub.transport, "endpoint" to sub.endpoint)
        Replies.ok(
            "subscription_id" to sub.id,
            "device_id" to sub.deviceId,
            "platform" to sub.platform,
            "app_variant" to sub.appVariant,
            "transport" to sub.transport,
            "endpoint" to sub.endpoint,
            "meta" to sub.meta,
            "status" to sub.status,
            "last_seen_at" to sub.lastSeenAt,
        )
    }

    private fun probe(c: HttpCall) = run {
        val device = c.required("device_id")
        val transport = c.required("transport")
        val sub = store.pushSubs["${c.me.id}|$device"]?.takeIf { it.transport == transport }
            ?: return@run Replies.ok("probe_id" to null, "dispatched" to false, "reason" to "not_registered")
        val id = store.newId()
        store.probes[id] = JsonKit.obj("probe_id" to id, "user_id" to c.me.id, "device_id" to device, "transport" to transport, "sent_at" to store.now())
        if (transport != "websocket") return@run Replies.ok("probe_id" to id, "dispatched" to false, "reason" to "transport_unavailable")
        val payload = JsonKit.obj(
            "title" to "probe",
            "message" to "",
            "priority" to 1,
            "extras" to JsonKit.obj("selnenor_probe" to JsonKit.obj("probe_id" to id, "sent_at" to System.currentTimeMillis())),
        )
        ctx.relay.publish(sub.endpoint!!, JsonKit.toText(payload), "probe")
        Replies.ok("probe_id" to id, "dispatched" to true)
    }

    private fun ingest(c: HttpCall) = run {
        val logs = c.json.get("logs")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw ApiError(400, "missing_logs")
        val source = c.headers["X-Log-Source"].orEmpty()
        logs.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { e ->
            StubLog.event("client_log", "user_id" to c.user?.id, "source" to source, "level" to e.str("level"), "tag" to e.str("tag"), "message" to e.str("message")?.take(2000))
            store.clientLogs.addLast(e)
            while (store.clientLogs.size > MAX_LOGS) store.clientLogs.removeFirst()
        }
        Replies.ok("accepted" to logs.size())
    }

    companion object {
        const val MAX_LOGS = 2000
    }
}
