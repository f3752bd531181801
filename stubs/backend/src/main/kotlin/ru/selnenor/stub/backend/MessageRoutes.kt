/*
 * Backend stand-in (stubs/backend), not the product's server: messages.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import java.time.Instant

/**
 * Message routes: history (newest first; `before` is an ISO time, a message id or a seq), send
 * (idempotent per sender and `client_id`), edit, delete, forward, reactions and reaction views,
 * search, pinned messages, polls, checklists, inline-button callbacks, scheduled messages,
 * shared-media listing and delivery receipts. Voice transcription and translation are premium
 * (402 `premium_required`) and are outside services the stand-in does not rebuild: it gives plain
 * answers computed from the message (the text marked with the target language; a voice message's
 * caption, else its length).
 */
class MessageRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val engine = ctx.engine
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.get("chat/rooms/{roomId}/messages") { c -> history(c) }
        router.post("chat/rooms/{roomId}/messages") { c -> send(c) }
        router.patch("chat/rooms/{roomId}/messages/{messageId}") { c -> edit(c) }
        router.post("chat/rooms/{roomId}/messages/delete") { c -> delete(c) }
        router.post("chat/rooms/{roomId}/messages/forward") { c -> forward(c) }
        router.get("chat/rooms/{roomId}/messages/search") { c -> search(c) }
        router.post("chat/rooms/{roomId}/messages/{messageId}/reactions") { c -> addReaction(c) }
        router.delete("chat/rooms/{roomId}/messages/{messageId}/reactions/{emoji}") { c -> removeReaction(c) }
        router.post("chat/rooms/{roomId}/messages/reaction-views") { c -> reactionViews(c) }
        router.get("chat/rooms/{roomId}/pinned-messages") { c -> pinnedList(c) }
        router.post("chat/messages/{messageId}/pin") { c -> pin(c, true) }
        router.delete("chat/messages/{messageId}/pin") { c -> pin(c, false) }
        router.post("chat/messages/{messageId}/received") { c ->
            val (room, msg) = visibleMessage(c)
            engine.markDelivered(room, listOf(msg), listOf(c.me.id))
            Replies.ok("status" to "ok")
        }
        router.post("chat/rooms/{roomId}/polls") { c -> createPoll(c) }
        router.post("chat/polls/{pollId}/vote") { c -> vote(c) }
        router.post("chat/rooms/{roomId}/checklists") { c -> createChecklist(c) }
        router.post("chat/checklists/{checklistId}/toggle") { c -> toggle(c) }
        router.post("chat/callback-query") { c -> callbackQuery(c) }
        router.get("chat/rooms/{roomId}/media") { c -> roomMedia(c) }
        router.post("chat/rooms/{roomId}/schedule") { c -> schedule(c, c.json.str("content").orEmpty(), c.json.str("scheduled_at"), null) }
        router.post("chat/rooms/{roomId}/schedule/attachment") { c -> scheduleAttachment(c) }
        router.get("chat/rooms/{roomId}/scheduled") { c ->
            store.membership(c.path("roomId"), c.me.id)
            scheduledList(c.me.id) { it.roomId == c.path("roomId") }
        }
        router.get("chat/scheduled") { c -> scheduledList(c.me.id) { true } }
        router.patch("chat/scheduled/{id}") { c -> updateScheduled(c) }
        router.delete("chat/scheduled/{id}") { c -> cancelScheduled(c) }
        router.post("chat/scheduled/{id}/send-now") { c ->
            val s = ownScheduled(c)
            engine.sendScheduled(s) ?: throw ApiError(409, "cannot_send")
            Replies.json(views.scheduled(s))
        }
        router.post("chat/messages/{messageId}/transcribe") { c -> transcribe(c) }
        router.post("chat/messages/{messageId}/translate") { c -> translate(c) }
        router.post("chat/messages/translate-batch") { c -> translateBatch(c) }
    }

    private fun requirePremium(c: HttpCall) {
        if (!c.me.isPremium(store.now())) throw ApiError(402, "premium_required")
    }

    /** `ru` for Cyrillic text, else `en`. */
    private fun langOf(text: String) = if (text.any { it in '\u0400'..'\u04FF' }) "ru" else "en"

    private fun translated(msg: StoredMessage, lang: String) = "[$lang] ${msg.content}"

    private fun transcribe(c: HttpCall) = run {
        requirePremium(c)
        val (_, msg) = visibleMessage(c)
        if (msg.mediaType != "voice") throw ApiError(400, "not_voice")
        val text = msg.content.ifBlank { "(${((msg.voiceDurationMs ?: 0) + 999) / 1000} s)" }
        Replies.ok("status" to "done", "text" to text, "lang" to langOf(text))
    }

    private fun translate(c: HttpCall) = run {
        requirePremium(c)
        val (_, msg) = visibleMessage(c)
        val lang = c.query("lang") ?: "ru"
        Replies.ok("status" to "done", "text" to translated(msg, lang), "target_lang" to lang, "source_lang" to langOf(msg.content))
    }

    private fun translateBatch(c: HttpCall) = run {
        requirePremium(c)
        val lang = c.json.str("target_lang")?.ifBlank { null } ?: "ru"
        val items = c.json.strList("message_ids").orEmpty().map { id ->
            val msg = store.messages[id]?.takeIf { m -> !m.deleted && store.rooms[m.roomId]?.let { r -> views.visible(r, c.me.id).any { it.id == id } } == true }
            // Every field of each item, as the app's TranslateBatchItem has them: empty or false, never missing.
            if (msg == null) JsonKit.obj("message_id" to id, "text" to "", "source_lang" to "", "cached" to false, "error" to "message_not_found")
            else JsonKit.obj("message_id" to id, "text" to translated(msg, lang), "source_lang" to langOf(msg.content), "cached" to false, "error" to "")
        }
        Replies.ok("target_lang" to lang, "items" to items)
    }

    private fun history(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val limit = c.queryInt("limit", 50).coerceIn(1, 200)
        var list = views.visible(room, c.me.id)
        c.query("before")?.let { b -> list = list.filter { it.seq < cursorSeq(room, b) } }
        val page = list.takeLast(limit).asReversed()
        Replies.ok("messages" to page.map { views.message(it, c.me.id) }, "has_more" to (list.size > page.size))
    }

    /** The seq a `before` cursor stands for: a message id, an ISO time or a number. */
    private fun cursorSeq(room: RoomState, before: String): Long {
        store.messages[before]?.takeIf { it.roomId == room.id }?.let { return it.seq }
        runCatching { Instant.parse(before) }.getOrNull()?.let { t ->
            return room.messages.firstOrNull { !it.createdAt.isBefore(t) }?.seq ?: Long.MAX_VALUE
        }
        return before.toLongOrNull() ?: throw ApiError(400, "invalid_before")
    }

    private fun send(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        val j = c.json
        engine.duplicate(room, c.me, j.str("client_id"))?.let { return@run Replies.json(views.message(it, c.me.id)) }
        val content = j.str("content").orEmpty()
        val mediaUrl = j.str("media_url")?.ifBlank { null }
        if (content.isBlank() && mediaUrl == null) throw ApiError(400, "empty_message")
        if (content.length > MAX_TEXT) throw ApiError(400, "message_too_long")
        val msg = engine.postMessage(room, c.me) {
            this.content = content
            clientId = j.str("client_id")
            externalMediaUrl = mediaUrl
            mediaType = j.str("media_type")?.ifBlank { null } ?: mediaUrl?.let { "image" }
            replyToId = engine.replyIn(room, j.str("reply_to_id"))
            entities = j.get("entities")?.takeIf { it.isJsonArray }
            silent = j.bool("silent") == true
        }
        Replies.json(views.message(msg, c.me.id))
    }

    private fun edit(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val msg = store.message(c.path("messageId")).takeIf { it.roomId == room.id } ?: throw ApiError(404, "message_not_found")
        if (msg.senderId != c.me.id) throw ApiError(403, "not_the_sender")
        val content = c.json.str("content") ?: c.json.str("text") ?: throw ApiError(400, "missing_content")
        if (content.isBlank() && msg.blobId == null && msg.externalMediaUrl == null) throw ApiError(400, "empty_message")
        msg.content = content
        c.json.get("entities")?.let { msg.entities = it.takeIf { e -> e.isJsonArray } }
        msg.editDate = store.now()
        engine.emitChanged(room, msg)
        Replies.json(views.message(msg, c.me.id))
    }

    private fun delete(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val forAll = c.json.bool("delete_for_all") == true
        val ids = engine.deleteMessages(room, c.me.id, c.json.strList("message_ids") ?: throw ApiError(400, "missing_message_ids"), forAll)
        Replies.ok("room_id" to room.id, "message_ids" to ids, "delete_for_all" to forAll)
    }

    private fun forward(c: HttpCall) = run {
        val (source, _) = store.membership(c.path("roomId"), c.me.id)
        val visible = views.visible(source, c.me.id).associateBy { it.id }
        val msgs = (c.json.strList("message_ids") ?: emptyList()).mapNotNull { visible[it] }
        if (msgs.isEmpty()) throw ApiError(400, "nothing_to_forward")
        val targets = (c.json.strList("target_room_ids") ?: emptyList()).distinct().map { store.room(it).also { r -> engine.checkCanPost(r, c.me) } }
        val out = targets.flatMap { target ->
            msgs.map { src ->
                engine.postMessage(target, c.me) {
                    content = src.content
                    entities = src.entities
                    mediaType = src.mediaType
                    blobId = src.blobId
                    thumbBlobId = src.thumbBlobId
                    externalMediaUrl = src.externalMediaUrl
                    mediaFileName = src.mediaFileName
                    mediaMimeType = src.mediaMimeType
                    mediaFileSize = src.mediaFileSize
                    mediaWidth = src.mediaWidth
                    mediaHeight = src.mediaHeight
                    mediaBlurHash = src.mediaBlurHash
                    isRound = src.isRound
                    voiceDurationMs = src.voiceDurationMs
                    voiceWaveform = src.voiceWaveform
                    geoLatitude = src.geoLatitude
                    geoLongitude = src.geoLongitude
                    geoTitle = src.geoTitle
                    src.poll?.let { p -> poll = PollState(store.newId(), p.question, p.allowsMultiple, p.options) }
                    src.checklist?.let { cl -> checklist = ChecklistState(store.newId(), cl.title, cl.items.map { ChecklistItemState(it.id, it.text) }.toMutableList()) }
                    forwardFromUserId = src.forwardFromUserId ?: src.senderId
                    forwardFromUserName = src.forwardFromUserName ?: src.senderName
                    forwardDate = if (src.forwardDate > 0) src.forwardDate else src.createdAt.toEpochMilli()
                }
            }
        }
        Replies.ok("messages" to out.map { views.message(it, c.me.id) })
    }

    private fun search(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val q = c.query("q")?.trim()?.lowercase().orEmpty()
        val limit = c.queryInt("limit", 200).coerceIn(1, 500)
        val hits = if (q.isEmpty()) emptyList() else views.visible(room, c.me.id).asReversed().filter {
            it.content.lowercase().contains(q) || it.mediaFileName?.lowercase()?.contains(q) == true
        }
        Replies.ok("hits" to hits.take(limit).map { views.message(it, c.me.id) }, "has_more" to (hits.size > limit), "total" to hits.size)
    }

    private fun target(c: HttpCall): Pair<RoomState, StoredMessage> {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val msg = views.visible(room, c.me.id).firstOrNull { it.id == c.path("messageId") } ?: throw ApiError(404, "message_not_found")
        return room to msg
    }

    private fun addReaction(c: HttpCall) = run {
        val (room, msg) = target(c)
        val emoji = c.required("emoji")
        room.allowedReactions?.let { if (emoji !in it) throw ApiError(400, "reaction_not_allowed") }
        msg.reactions.firstOrNull { it.userId == c.me.id && it.emoji == emoji }?.let { return@run Replies.json(views.reaction(it, msg)) }
        if (msg.reactions.count { it.userId == c.me.id } >= MAX_REACTIONS_PER_USER) throw ApiError(409, "too_many_reactions")
        val r = ReactionRecord(store.newId(), c.me.id, emoji, store.now())
        msg.reactions += r
        if (c.me.id != msg.senderId) msg.reactionViewers.remove(msg.senderId)
        emitReaction(room, msg, c.me, emoji, "add")
        Replies.json(views.reaction(r, msg))
    }

    private fun removeReaction(c: HttpCall) = run {
        val (room, msg) = target(c)
        val emoji = c.path("emoji")
        if (msg.reactions.removeIf { it.userId == c.me.id && it.emoji == emoji }) emitReaction(room, msg, c.me, emoji, "remove")
        Replies.ok("status" to "removed")
    }

    private fun emitReaction(room: RoomState, msg: StoredMessage, user: UserAccount, emoji: String, action: String) =
        engine.emitRoom(room, "reaction") {
            JsonKit.obj("room_id" to room.id, "message_id" to msg.id, "user_id" to user.id, "user_name" to user.label(), "emoji" to emoji, "action" to action)
        }

    private fun reactionViews(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val ids = (c.json.strList("message_ids") ?: emptyList()).mapNotNull { id -> store.messages[id]?.takeIf { it.roomId == room.id } }
        ids.forEach { it.reactionViewers += c.me.id }
        if (ids.isNotEmpty()) {
            hub.emit(listOf(c.me.id), "reaction_view", room.id) {
                JsonKit.obj("room_id" to room.id, "message_ids" to ids.map { m -> m.id }, "user_id" to c.me.id, "user_name" to c.me.label())
            }
        }
        Replies.ok("status" to "ok")
    }

    private fun pinnedList(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val list = views.visible(room, c.me.id).filter { it.pinnedAt != null }.sortedByDescending { it.pinnedAt }
        Replies.ok("pinned_messages" to list.take(c.queryInt("limit", 50)).map { views.pinned(it) })
    }

    private fun visibleMessage(c: HttpCall): Pair<RoomState, StoredMessage> {
        val msg = store.message(c.path("messageId"))
        val (room, _) = store.membership(msg.roomId, c.me.id)
        if (views.visible(room, c.me.id).none { it.id == msg.id }) throw ApiError(404, "message_not_found")
        return room to msg
    }

    private fun pin(c: HttpCall, on: Boolean) = run {
        val (room, msg) = visibleMessage(c)
        if (on) {
            msg.pinnedBy = c.me.id
            msg.pinnedAt = store.now()
            engine.emitRoom(room, "message_pinned") { views.pinned(msg) }
            Replies.json(views.pinned(msg))
        } else {
            msg.pinnedBy = null
            msg.pinnedAt = null
            engine.emitRoom(room, "message_unpinned") { JsonKit.obj("room_id" to room.id, "message_id" to msg.id) }
            Replies.ok("status" to "unpinned")
        }
    }

    private fun createPoll(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        engine.duplicate(room, c.me, c.json.str("client_id"))?.let { return@run Replies.json(views.message(it, c.me.id)) }
        val question = c.required("question").trim()
        val options = (c.json.strList("options") ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }
        if (options.size !in 2..10) throw ApiError(400, "poll_needs_2_to_10_options")
        val msg = engine.postMessage(room, c.me) {
            mediaType = "poll"
            content = question
            clientId = c.json.str("client_id")
            poll = PollState(store.newId(), question, c.json.bool("allows_multiple") == true, options.mapIndexed { i, t -> "o${i + 1}" to t })
        }
        Replies.json(views.message(msg, c.me.id))
    }

    private fun vote(c: HttpCall) = run {
        val msg = store.messages.values.firstOrNull { it.poll?.id == c.path("pollId") && !it.deleted } ?: throw ApiError(404, "poll_not_found")
        val (room, _) = store.membership(msg.roomId, c.me.id)
        val poll = msg.poll!!
        if (poll.closed) throw ApiError(409, "poll_closed")
        val chosen = (c.json.strList("option_ids") ?: emptyList()).toSet()
        if (chosen.any { id -> poll.options.none { it.first == id } }) throw ApiError(400, "unknown_option")
        if (!poll.allowsMultiple && chosen.size > 1) throw ApiError(400, "single_choice")
        if (chosen.isEmpty()) poll.votes.remove(c.me.id) else poll.votes[c.me.id] = chosen
        engine.emitRoom(room, "poll_vote") {
            JsonKit.obj(
                "poll_id" to poll.id,
                "message_id" to msg.id,
                "room_id" to room.id,
                "options" to poll.options.map { (id, _) -> JsonKit.obj("id" to id, "voter_count" to poll.count(id)) },
                "total_voter_count" to poll.votes.size,
            )
        }
        Replies.json(views.poll(msg, c.me.id))
    }

    private fun createChecklist(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        engine.duplicate(room, c.me, c.json.str("client_id"))?.let { return@run Replies.json(views.message(it, c.me.id)) }
        val title = c.required("title").trim()
        val items = (c.json.strList("items") ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }
        if (items.isEmpty() || items.size > 30) throw ApiError(400, "checklist_needs_1_to_30_items")
        val msg = engine.postMessage(room, c.me) {
            mediaType = "checklist"
            content = title
            clientId = c.json.str("client_id")
            checklist = ChecklistState(store.newId(), title, items.mapIndexed { i, t -> ChecklistItemState("i${i + 1}", t) }.toMutableList())
        }
        Replies.json(views.message(msg, c.me.id))
    }

    private fun toggle(c: HttpCall) = run {
        val msg = store.messages.values.firstOrNull { it.checklist?.id == c.path("checklistId") && !it.deleted }
            ?: throw ApiError(404, "checklist_not_found")
        val (room, _) = store.membership(msg.roomId, c.me.id)
        val item = msg.checklist!!.items.firstOrNull { it.id == c.required("item_id") } ?: throw ApiError(404, "item_not_found")
        item.checked = c.json.bool("checked") ?: !item.checked
        item.checkedById = if (item.checked) c.me.id else null
        item.checkedByName = if (item.checked) c.me.label() else null
        item.checkedAt = if (item.checked) store.now().toEpochMilli() else 0L
        engine.emitRoom(room, "checklist_item") {
            JsonKit.obj("checklist_id" to msg.checklist!!.id, "message_id" to msg.id, "room_id" to room.id, "item" to views.checklistItem(item))
        }
        Replies.json(views.checklist(msg))
    }

    private fun callbackQuery(c: HttpCall) = run {
        val botId = c.required("bot_id")
        val bot = store.bots[botId] ?: store.bots.values.firstOrNull { it.userId == botId } ?: throw ApiError(404, "bot_not_found")
        val msg = store.message(c.required("message_id"))
        store.membership(msg.roomId, c.me.id)
        bot.updates.addLast(
            JsonKit.obj(
                "type" to "callback_query",
                "id" to store.newId(),
                "from" to views.publicUser(c.me),
                "room_id" to msg.roomId,
                "message_id" to msg.id,
                "data" to c.json.str("data").orEmpty(),
            ),
        )
        Replies.ok("ok" to true)
    }

    private fun roomMedia(c: HttpCall) = run {
        val (room, _) = store.membership(c.path("roomId"), c.me.id)
        val all = views.visible(room, c.me.id)
        val byCat = CATEGORIES.associateWith { cat -> all.filter { inCategory(it, cat) } }
        val category = c.query("category") ?: "media"
        var list = byCat[category] ?: throw ApiError(400, "invalid_category")
        c.query("before")?.toLongOrNull()?.let { b -> list = list.filter { it.seq < b } }
        val limit = c.queryInt("limit", 60).coerceIn(1, 200)
        val page = list.takeLast(limit).asReversed()
        Replies.ok(
            "messages" to page.map { views.message(it, c.me.id) },
            "has_more" to (list.size > page.size),
            "counts" to CATEGORIES.associateWith { byCat.getValue(it).size },
        )
    }

    private fun inCategory(m: StoredMessage, cat: String): Boolean = when (cat) {
        "media" -> m.mediaType == "image" || m.mediaType == "video"
        "files" -> m.mediaType == "file"
        "audio" -> m.mediaType == "voice" || m.mediaType == "audio"
        else -> LINK.containsMatchIn(m.content) || m.entities?.toString()?.contains("\"url\"") == true
    }

    // ---- scheduled ----

    private fun schedule(c: HttpCall, content: String, at: String?, blob: MediaBlob?, fields: Map<String, String> = emptyMap()) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        if (content.isBlank() && blob == null) throw ApiError(400, "empty_message")
        val now = store.now()
        val s = ScheduledMessageState(store.newId(), room.id, c.me.id, now, parseTime(at))
        s.content = content
        s.clientId = c.json.str("client_id") ?: fields["client_id"]
        s.replyToId = engine.replyIn(room, c.json.str("reply_to_id") ?: fields["reply_to_id"])
        s.entities = c.json.get("entities")?.takeIf { !it.isJsonNull }
        s.blobId = blob?.id
        s.mediaType = blob?.let { engine.mediaTypeFor(it.mime) }
        store.scheduled[s.id] = s
        hub.emit(listOf(c.me.id), "scheduled_message_added", room.id) { JsonKit.obj("message" to views.scheduled(s)) }
        Replies.json(views.scheduled(s))
    }

    private fun scheduleAttachment(c: HttpCall) = run {
        val f = c.form.file() ?: throw ApiError(400, "missing_file")
        val blob = store.saveBlob(f.bytes, f.mime, f.fileName, c.me.id)
        schedule(c, c.form.field("content").orEmpty(), c.form.field("scheduled_at"), blob, c.form.fields)
    }

    private fun parseTime(at: String?): Instant =
        at?.let { runCatching { Instant.parse(it) }.getOrNull() ?: runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            ?: throw ApiError(400, "invalid_scheduled_at")

    private fun scheduledList(userId: String, filter: (ScheduledMessageState) -> Boolean) = Replies.ok(
        "items" to store.scheduled.values.filter { it.senderId == userId && it.status == "pending" && filter(it) }
            .sortedBy { it.scheduledAt }.map { views.scheduled(it) },
    )

    private fun ownScheduled(c: HttpCall): ScheduledMessageState =
        store.scheduled[c.path("id")]?.takeIf { it.senderId == c.me.id && it.status == "pending" } ?: throw ApiError(404, "scheduled_not_found")

    private fun updateScheduled(c: HttpCall) = run {
        val s = ownScheduled(c)
        c.json.str("content")?.let { s.content = it }
        c.json.get("entities")?.takeIf { !it.isJsonNull }?.let { e: JsonElement -> s.entities = e }
        c.json.str("scheduled_at")?.let { s.scheduledAt = parseTime(it) }
        s.updatedAt = store.now()
        hub.emit(listOf(c.me.id), "scheduled_message_updated", s.roomId) { JsonKit.obj("message" to views.scheduled(s)) }
        Replies.json(views.scheduled(s))
    }

    private fun cancelScheduled(c: HttpCall) = run {
        val s = ownScheduled(c)
        s.status = "cancelled"
        store.scheduled.remove(s.id)
        hub.emit(listOf(c.me.id), "scheduled_message_cancelled", s.roomId) { JsonKit.obj("id" to s.id, "room_id" to s.roomId) }
        Replies.ok("status" to "cancelled", "id" to s.id)
    }

    companion object {
        const val MAX_TEXT = 4096
        const val MAX_REACTIONS_PER_USER = 3
        val CATEGORIES = listOf("media", "files", "links", "audio")
        val LINK = Regex("https?://\\S+")
    }
}
