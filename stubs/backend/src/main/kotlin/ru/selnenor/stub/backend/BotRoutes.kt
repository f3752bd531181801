/*
 * Backend stand-in (stubs/backend), not the product's server: bots.
 */
package ru.selnenor.stub.backend

/**
 * `api/bots/...` for owners (create with a bot account and a private room with it, list, delete,
 * add to or remove from a room) and the bot's own side under `/_stub/bot/{token}/`:
 * `send {room_id, text, reply_markup?, reply_to_id?}` posts as the bot, `updates` drains what the
 * bot was sent (`callback_query` from inline buttons).
 */
class BotRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val engine = ctx.engine

    override fun register(router: Router) {
        router.post("api/bots") { c -> create(c) }
        router.get("api/bots") { c -> Replies.ok("bots" to store.bots.values.filter { it.ownerId == c.me.id && it.active }.map { info(it) }) }
        router.delete("api/bots/{id}") { c ->
            val bot = own(c)
            bot.active = false
            store.rooms.values.filter { bot.userId in it.members }.toList().forEach { room ->
                if (room.type == "group") engine.removeMember(room, bot.userId, c.me.id) else engine.deleteRoomForAll(room)
            }
            store.users[bot.userId]?.deleted = true
            store.bots.remove(bot.id)
            Replies.ok("status" to "deleted")
        }
        router.post("api/bots/{id}/add-to-room") { c ->
            val bot = own(c)
            val (room, _) = store.membership(c.required("room_id"), c.me.id)
            if (room.type != "group") throw ApiError(400, "not_a_group")
            engine.addMember(room, store.user(bot.userId), actor = c.me.id)
            Replies.ok("status" to "added")
        }
        router.post("api/bots/{id}/remove-from-room") { c ->
            val bot = own(c)
            val (room, _) = store.membership(c.required("room_id"), c.me.id)
            engine.removeMember(room, bot.userId, c.me.id)
            Replies.ok("status" to "removed")
        }
        router.post("_stub/bot/{token}/send", auth = false) { c -> botSend(c) }
        router.get("_stub/bot/{token}/updates", auth = false) { c ->
            val bot = byToken(c)
            val out = bot.updates.toList()
            bot.updates.clear()
            Replies.ok("updates" to out)
        }
    }

    private fun own(c: HttpCall): BotRecord = store.bots[c.path("id")]?.takeIf { it.ownerId == c.me.id } ?: throw ApiError(404, "bot_not_found")

    private fun byToken(c: HttpCall): BotRecord = store.bots.values.firstOrNull { it.token == c.path("token") && it.active } ?: throw ApiError(401, "invalid_bot_token")

    private fun info(b: BotRecord) = JsonKit.obj(
        "id" to b.id,
        "user_id" to b.userId,
        "owner_id" to b.ownerId,
        "username" to b.username,
        "token" to b.token,
        "is_active" to b.active,
        "created_at" to b.createdAt,
        "chat_room_id" to b.chatRoomId,
    )

    private fun create(c: HttpCall) = run {
        val username = c.required("username").trim().removePrefix("@")
        if (!AuthRoutes.USERNAME.matches(username) || username.length < 5) throw ApiError(400, "invalid_username")
        if (store.userByUsername(username) != null) throw ApiError(409, "username_taken")
        val now = store.now()
        val user = UserAccount(store.newId(), "$username@bots.local", "bot", now).apply {
            this.username = username
            displayName = c.json.str("name")?.trim()?.ifEmpty { null } ?: username
            isBot = true
            onboarded = true
        }
        store.users[user.id] = user
        val bot = BotRecord(store.newId(), user.id, c.me.id, username, "${store.digits(10)}:${store.randomHex(18)}", now)
        store.bots[bot.id] = bot
        bot.chatRoomId = engine.ensurePrivateRoom(c.me, user).id
        StubLog.event("bot_created", "bot_id" to bot.id, "owner_id" to c.me.id, "username" to username)
        Replies.json(info(bot))
    }

    private fun botSend(c: HttpCall) = run {
        val bot = byToken(c)
        val user = store.user(bot.userId)
        val room = store.room(c.required("room_id"))
        engine.checkCanPost(room, user)
        val msg = engine.postMessage(room, user) {
            content = c.required("text")
            replyMarkup = c.json.get("reply_markup")?.takeIf { !it.isJsonNull }
            replyToId = engine.replyIn(room, c.json.str("reply_to_id"))
        }
        Replies.json(ctx.views.message(msg, user.id))
    }
}
