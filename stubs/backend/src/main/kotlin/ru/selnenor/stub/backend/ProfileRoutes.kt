/*
 * Backend stand-in (stubs/backend), not the product's server: devices, premium, emoji status, wallpapers.
 */
package ru.selnenor.stub.backend

/**
 * `devices*`, `me/subscription`, `premium/test-grant`, `me/emoji-status`, `me/wallpaper*` and the
 * per-room wallpaper override. Premium is off for new accounts; `premium/test-grant` grants it for
 * `days` to a test account (which only a test marks) and answers 403 to any other. Setting an emoji status and uploading a wallpaper image need premium (402).
 */
class ProfileRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.post("devices/announce") { c -> announce(c) }
        router.get("devices") { c -> listDevices(c) }
        router.post("devices/revoke-others") { c -> revokeOthers(c) }
        router.post("devices/{deviceId}/revoke") { c ->
            val d = c.path("deviceId")
            if (store.devices["${c.me.id}|$d"] == null) throw ApiError(404, "device_not_found")
            revokeDevice(c.me.id, d)
            Replies.ok("status" to "revoked", "device_id" to d)
        }
        router.get("me/subscription") { c -> Replies.json(views.premium(c.me)) }
        router.post("premium/test-grant") { c -> testGrant(c) }
        router.get("me/emoji-status") { c -> Replies.json(emojiStatus(c.me)) }
        router.put("me/emoji-status") { c -> setEmojiStatus(c) }
        router.get("me/wallpaper") { c -> Replies.json(global(c.me)) }
        router.put("me/wallpaper") { c -> setGlobal(c.me, c.json.str("preset_id"), c.json.str("color"), null) }
        router.delete("me/wallpaper") { c -> setGlobal(c.me, null, null, null) }
        router.post("me/wallpaper/image") { c ->
            requirePremium(c.me)
            val f = c.form.file() ?: throw ApiError(400, "missing_file")
            val blob = store.saveBlob(f.bytes, f.mime, f.fileName, c.me.id)
            setGlobal(c.me, null, null, "/media/${blob.id}")
        }
        router.put("chat/rooms/{roomId}/wallpaper") { c -> setRoom(c, c.json.str("preset_id"), c.json.str("color")) }
        router.delete("chat/rooms/{roomId}/wallpaper") { c -> setRoom(c, null, null) }
    }

    private fun announce(c: HttpCall) = run {
        if (c.deviceId.isEmpty()) throw ApiError(400, "missing_device_id")
        val d = store.touchDevice(c.me.id, c.deviceId)
        c.json.str("device_model")?.let { d.deviceModel = it }
        c.json.str("app_version")?.let { d.appVersion = it }
        Replies.ok("status" to "ok")
    }

    private fun listDevices(c: HttpCall) = run {
        val list = store.devices.values.filter { it.userId == c.me.id }
            .sortedWith(compareByDescending<DeviceSession> { it.deviceId == c.deviceId }.thenByDescending { it.lastSeenAt })
            .map { d ->
                JsonKit.obj(
                    "device_id" to d.deviceId,
                    "platform" to d.platform,
                    "app_variant" to d.appVariant,
                    "device_model" to d.deviceModel,
                    "app_version" to d.appVersion,
                    "last_ip" to d.lastIp,
                    "geo_country" to "",
                    "geo_city" to "",
                    "created_at" to d.createdAt,
                    "last_seen_at" to d.lastSeenAt,
                    "is_current" to (d.deviceId == c.deviceId),
                )
            }
        Replies.ok("devices" to list)
    }

    private fun revokeOthers(c: HttpCall) = run {
        val others = store.devices.values.filter { it.userId == c.me.id && it.deviceId != c.deviceId }.map { it.deviceId }
        others.forEach { revokeDevice(c.me.id, it) }
        Replies.ok("revoked" to others.size)
    }

    /** Signs [deviceId] out: tokens, sockets and push registration go; it gets `session_revoked` by push and on its chat sockets. */
    fun revokeDevice(userId: String, deviceId: String) {
        hub.emit(listOf(userId), "session_revoked", null) { JsonKit.obj("device_id" to deviceId, "user_id" to userId) }
        hub.push(
            userId,
            JsonKit.obj(
                "title" to "Сеанс завершён",
                "message" to "",
                "extras" to JsonKit.obj("selnenor" to JsonKit.obj("type" to "session_revoked", "device_id" to deviceId, "user_id" to userId)),
            ),
            onlyDevice = deviceId,
        )
        store.pushSubs.remove("$userId|$deviceId")
        store.revokeSessions(userId, deviceId)
        hub.closeSockets(userId, deviceId, "session_revoked")
        store.devices.remove("$userId|$deviceId")
        StubLog.event("device_revoked", "user_id" to userId, "device_id" to deviceId)
    }

    private fun requirePremium(u: UserAccount) {
        if (!u.isPremium(store.now())) throw ApiError(402, "premium_required")
    }

    private fun testGrant(c: HttpCall) = run {
        if (!c.me.isTestAccount) throw ApiError(403, "not_test_account")
        val days = (c.json.int("days") ?: 30).coerceIn(1, 3650)
        val u = c.me
        val now = store.now()
        val from = u.premiumUntil?.takeIf { it.isAfter(now) } ?: now
        u.premiumUntil = from.plusSeconds(days * 86_400L)
        u.premiumTier = c.json.str("tier")?.ifBlank { null } ?: "premium"
        val status = views.premium(u)
        hub.emit(store.peersOf(u.id) + u.id, "subscription_changed", null) {
            JsonKit.obj("user_id" to u.id).also { o -> status.entrySet().forEach { (k, v) -> o.add(k, v) } }
        }
        StubLog.event("premium_granted", "user_id" to u.id, "days" to days, "tier" to u.premiumTier)
        Replies.json(status)
    }

    private fun emojiStatus(u: UserAccount) = run {
        val e = u.activeEmoji(store.now())
        JsonKit.obj("emoji" to e, "expires_at" to if (e.isEmpty()) null else u.emojiStatusExpiresAt)
    }

    private fun setEmojiStatus(c: HttpCall) = run {
        val u = c.me
        val emoji = c.json.str("emoji").orEmpty().trim()
        if (emoji.isNotEmpty()) requirePremium(u)
        u.emojiStatus = emoji
        u.emojiStatusExpiresAt = c.json.str("expires_at")?.ifBlank { null }?.let {
            runCatching { java.time.Instant.parse(it) }.getOrElse { throw ApiError(400, "invalid_expires_at") }
        }
        val dto = emojiStatus(u)
        hub.emit(store.peersOf(u.id) + u.id, "user_emoji_status_changed", null) {
            JsonKit.obj("user_id" to u.id, "emoji_status" to dto.str("emoji"), "expires_at" to u.emojiStatusExpiresAt)
        }
        Replies.json(dto)
    }

    private fun global(u: UserAccount) = views.wallpaper(u.wallpaperPreset, u.wallpaperColor, u.wallpaperImage)

    private fun setGlobal(u: UserAccount, preset: String?, color: String?, image: String?) = run {
        u.wallpaperPreset = preset.orEmpty()
        u.wallpaperColor = if (preset.isNullOrEmpty()) color.orEmpty() else ""
        u.wallpaperImage = if (preset.isNullOrEmpty() && color.isNullOrEmpty()) image.orEmpty() else ""
        val dto = global(u)
        hub.emit(listOf(u.id), "wallpaper_changed", null) { JsonKit.obj("scope" to "global").also { o -> dto.entrySet().forEach { (k, v) -> o.add(k, v) } } }
        Replies.json(dto)
    }

    private fun setRoom(c: HttpCall, preset: String?, color: String?) = run {
        val (room, m) = store.membership(c.path("roomId"), c.me.id)
        m.wallpaperPreset = preset?.ifEmpty { null }
        m.wallpaperColor = if (m.wallpaperPreset == null) color?.ifEmpty { null } else null
        m.wallpaperImage = null
        val dto = views.wallpaper(m.wallpaperPreset, m.wallpaperColor, m.wallpaperImage)
        hub.emit(listOf(c.me.id), "wallpaper_changed", room.id) {
            JsonKit.obj("scope" to "room", "room_id" to room.id).also { o -> dto.entrySet().forEach { (k, v) -> o.add(k, v) } }
        }
        Replies.json(dto)
    }
}
