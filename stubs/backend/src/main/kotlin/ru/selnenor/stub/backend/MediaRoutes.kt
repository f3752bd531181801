/*
 * Backend stand-in (stubs/backend), not the product's server: uploads, downloads and GIFs.
 */
package ru.selnenor.stub.backend

import java.net.URLEncoder

/**
 * Attachment uploads (single, batch as one media group, location with its map snapshot),
 * downloads with HTTP Range (`chat/messages/{id}/media`, `.../media-thumb` for members;
 * `media/{blobId}` for avatars, wallpapers and scheduled files) and the generated GIF catalogue
 * (`gif/trending`, `gif/search`, `gif/files/{id}.gif`). Uploads over [MAX_UPLOAD] bytes get 413.
 */
class MediaRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val engine = ctx.engine

    override fun register(router: Router) {
        router.post("chat/rooms/{roomId}/attachments") { c -> attachment(c) }
        router.post("chat/rooms/{roomId}/attachments/batch") { c -> batch(c) }
        router.post("chat/rooms/{roomId}/location") { c -> location(c) }
        router.get("chat/messages/{messageId}/media") { c ->
            val msg = visible(c)
            val blob = msg.blobId?.let { store.blobs[it] } ?: throw ApiError(404, "no_media")
            serve(c, blob.bytes, blob.mime, blob.fileName, blob.id)
        }
        router.get("chat/messages/{messageId}/media-thumb") { c -> thumb(c, visible(c)) }
        router.get("media/{blobId}", auth = false) { c ->
            val blob = store.blobs[c.path("blobId")] ?: throw ApiError(404, "not_found")
            serve(c, blob.bytes, blob.mime, blob.fileName, blob.id)
        }
        router.get("gif/trending") { c -> Replies.json(GifCatalog.trending(c.queryInt("pos", 1), c.queryInt("limit", 24))) }
        router.get("gif/search") { c -> Replies.json(GifCatalog.search(c.query("q").orEmpty(), c.queryInt("pos", 1), c.queryInt("limit", 24))) }
        router.get("gif/files/{file}", auth = false) { c ->
            val id = c.path("file").removeSuffix(".gif")
            val small = c.query("size") == "small"
            val bytes = GifCatalog.render(id, small) ?: throw ApiError(404, "not_found")
            serve(c, bytes, "image/gif", "$id.gif", "gif-$id-" + if (small) "s" else "f")
        }
    }

    private fun upload(c: HttpCall, part: MultipartForm.Part): MediaBlob {
        if (part.bytes.size > MAX_UPLOAD) throw ApiError(413, "file_too_large")
        return store.saveBlob(part.bytes, part.mime.substringBefore(';').trim(), part.fileName.ifBlank { "file" }, c.me.id)
    }

    private fun attachment(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        val f = c.form
        engine.duplicate(room, c.me, f.field("client_id"))?.let { return@run Replies.json(views.message(it, c.me.id)) }
        val part = f.file() ?: throw ApiError(400, "missing_file")
        val voiceMs = f.field("voice_duration_ms")?.toIntOrNull()
        if (voiceMs != null && room.type == "private") {
            val other = store.users[room.members.keys.first { it != c.me.id }]
            if (other != null && !store.allows(other, "voice_messages", c.me.id)) throw ApiError(403, "voice_messages_restricted")
        }
        val blob = upload(c, part)
        val msg = engine.postMessage(room, c.me) {
            content = f.field("content").orEmpty()
            clientId = f.field("client_id")
            mediaWidth = f.field("media_width")?.toIntOrNull()
            mediaHeight = f.field("media_height")?.toIntOrNull()
            mediaBlurHash = f.field("blur_hash")
            isRound = f.field("is_round") == "true"
            silent = f.field("silent") == "true"
            voiceDurationMs = voiceMs
            voiceWaveform = f.field("voice_waveform")
            engine.applyBlob(this, blob, if (voiceMs != null) "voice" else null)
        }
        Replies.json(views.message(msg, c.me.id))
    }

    private fun batch(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        val parts = c.form.files
        if (parts.isEmpty() || parts.size > 10) throw ApiError(400, "batch_needs_1_to_10_files")
        val group = store.newId()
        val replyTo = engine.replyIn(room, c.form.field("reply_to_id"))
        val msgs = parts.mapIndexed { i, p ->
            val blob = upload(c, p)
            engine.postMessage(room, c.me) {
                content = if (i == 0) c.form.field("content").orEmpty() else ""
                replyToId = if (i == 0) replyTo else null
                mediaGroupId = group
                engine.applyBlob(this, blob, null)
            }
        }
        Replies.json(msgs.map { views.message(it, c.me.id) })
    }

    private fun location(c: HttpCall) = run {
        val room = store.room(c.path("roomId"))
        engine.checkCanPost(room, c.me)
        val f = c.form
        engine.duplicate(room, c.me, f.field("client_id"))?.let { return@run Replies.json(views.message(it, c.me.id)) }
        val lat = f.field("latitude")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: throw ApiError(400, "invalid_latitude")
        val lon = f.field("longitude")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: throw ApiError(400, "invalid_longitude")
        val title = f.field("place_title")
        val snapshot = f.file()?.let { upload(c, it) }
        val msg = engine.postMessage(room, c.me) {
            content = title.orEmpty()
            clientId = f.field("client_id")
            geoLatitude = lat
            geoLongitude = lon
            geoTitle = title
            if (snapshot != null) engine.applyBlob(this, snapshot, "geo") else mediaType = "geo"
        }
        Replies.json(views.message(msg, c.me.id))
    }

    private fun visible(c: HttpCall): StoredMessage {
        val msg = store.message(c.path("messageId"))
        val (room, _) = store.membership(msg.roomId, c.me.id)
        if (views.visible(room, c.me.id).none { it.id == msg.id }) throw ApiError(404, "message_not_found")
        return msg
    }

    private fun thumb(c: HttpCall, msg: StoredMessage) = run {
        msg.thumbBlobId?.let { store.blobs[it] }?.let { return@run serve(c, it.bytes, it.mime, it.fileName, it.id) }
        val blob = msg.blobId?.let { store.blobs[it] } ?: throw ApiError(404, "no_media")
        val bytes = MediaImages.thumbnail(blob.bytes) ?: throw ApiError(404, "no_thumbnail")
        val t = store.saveBlob(bytes, "image/jpeg", "thumb_${msg.id}.jpg", blob.ownerId)
        msg.thumbBlobId = t.id
        serve(c, t.bytes, t.mime, t.fileName, t.id)
    }

    /** Answers with [bytes], honouring a single `Range: bytes=a-b` (206/416) and HEAD. */
    private fun serve(c: HttpCall, bytes: ByteArray, mime: String, fileName: String, etag: String) = run {
        val total = bytes.size.toLong()
        val head = c.method == "HEAD"
        val common = arrayOf(
            "Accept-Ranges" to "bytes",
            "ETag" to "\"$etag\"",
            "Cache-Control" to "private, max-age=86400",
            "Content-Disposition" to "inline; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"),
        )
        val range = c.headers["Range"]?.trim()
        if (range == null || !range.startsWith("bytes=") || range.contains(',')) {
            return@run Replies.bytes(bytes, mime, 200, head, *common)
        }
        val spec = range.removePrefix("bytes=")
        val a = spec.substringBefore('-').trim()
        val b = spec.substringAfter('-').trim()
        val (from, to) = when {
            a.isEmpty() -> (total - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) to total - 1
            else -> (a.toLongOrNull() ?: -1) to (b.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1))
        }
        if (from < 0 || from >= total || to < from) {
            return@run Replies.bytes(ByteArray(0), mime, 416, false, *common, "Content-Range" to "bytes */$total")
        }
        Replies.bytes(bytes.copyOfRange(from.toInt(), to.toInt() + 1), mime, 206, head, *common, "Content-Range" to "bytes $from-$to/$total")
    }

    companion object {
        const val MAX_UPLOAD = 200 * 1024 * 1024
    }
}
