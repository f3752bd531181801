/*
 * Converts chat, message, attachment and reaction database entities to the UI model classes and
 * back again. Reads go from entity to model through toUiModel, and writes go from model to entity
 * through toEntity. Attachments and reactions are split into their own entities, keyed by a
 * message row id that the caller supplies. Storage holds timestamps as epoch millis while the
 * model holds ISO-8601 strings, and parseIsoOrNull and epochMsToIso convert between the two.
 * Nested payloads such as members, entities, polls and markup are stored as JSON text through one
 * shared Gson instance, and a payload that fails to decode becomes null instead of throwing.
 */
package ru.selnenor.chat.core.repository

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import ru.selnenor.chat.core.database.entity.AttachmentEntity
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.database.entity.MessageReactionEntity
import ru.selnenor.chat.core.model.CallMetadata
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Checklist
import ru.selnenor.chat.core.model.Geo
import ru.selnenor.chat.core.model.InlineKeyboardMarkup
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.MessageReaction
import ru.selnenor.chat.core.model.Poll
import ru.selnenor.chat.core.model.ReplyInfo

/**
 * Shared Gson instance, built on first use and reused by every encode and decode in this file.
 */
private val mapperGson by lazy { Gson() }
/**
 * Read and set only by maybeLogIsoSample, so that only the first observed timestamp shape is
 * logged.
 */
@Volatile private var isoShapeLogged: Boolean = false

/**
 * The last message is rebuilt from the room's denormalised preview columns only, so it carries the
 * stored preview text and not a full body. A room with no lastMessageId has no lastMessage.
 */
internal fun ChatEntity.toUiModel(): ChatRoom = ChatRoom(
    id = id,
    type = type,
    name = title,
    lastMessage = lastMessageId?.let { messageId ->
        Message(
            id = messageId,
            roomId = id,
            senderId = lastMessageSenderId ?: "",
            senderName = lastMessageSenderName,
            content = lastMessagePreview ?: "",
            status = lastMessageStatus ?: "",
            createdAt = epochMsToIso(lastMessageTs),
        )
    },
    unreadCount = unreadCount,
    createdAt = epochMsToIso(createdAt),
    myLastReadMessageId = lastReadMessageId,
    myAcceptState = myAcceptState,
    myHiddenAt = myHiddenAt?.let { epochMsToIso(it) },
    pinnedOrder = pinnedOrder,
    members = runCatching {
        // A null column gives null members, and malformed JSON is caught by runCatching and also
        // gives null, so the room still loads.
        membersJson?.let { json ->
            val type = TypeToken.getParameterized(List::class.java, ChatMember::class.java).type
            // The parameterized TypeToken makes Gson build ChatMember objects; a raw List type
            // would yield generic maps.
            mapperGson.fromJson<List<ChatMember>>(json, type)
        }
    }.getOrNull(),
    // Decode the persisted reaction whitelist back into the model.
    allowedReactions = runCatching {
        // Same null-on-missing and null-on-malformed handling as members.
        allowedReactionsJson?.let { json ->
            val type = TypeToken.getParameterized(List::class.java, String::class.java).type
            mapperGson.fromJson<List<String>>(json, type)
        }
    }.getOrNull(),
    // Restore the auto-delete TTL.
    autoDeleteTtl = autoDeleteTtlSeconds,
    // Restore per-chat wallpaper fields.
    wallpaperPresetId = wallpaperPresetId,
    wallpaperColor    = wallpaperColor,
    wallpaperImageUrl = wallpaperImageUrl,
)

/**
 * Inverse of ChatEntity.toUiModel. Several columns are passed positionally as constants (0L, null,
 * false), so their order must match the ChatEntity constructor.
 */
internal fun ChatRoom.toEntity(): ChatEntity {
    val lastMsg = lastMessage
    // A room with no last message, or with an unparseable timestamp, stores 0. The same lastTs
    // value fills a second positional slot after createdAt.
    val lastTs = lastMsg?.createdAt?.let(::parseIsoOrZero) ?: 0L
    // The preview is cut to 200 characters. An empty member list is stored as null, members are
    // saved with isOnline forced to false, and a missing accept state is stored as "accepted".
    return ChatEntity(
        id = id,
        type = type,
        title = name,
        lastMessageId = lastMsg?.id,
        lastTs,
        lastMessagePreview = lastMsg?.computePersistedPreview()?.take(200),
        lastMessageSenderId = lastMsg?.senderId,
        lastMessageSenderName = lastMsg?.senderName,
        unreadCount = unreadCount,
        0L,
        null,
        myAcceptState = myAcceptState ?: "accepted",
        myHiddenAt = myHiddenAt?.let(::parseIsoOrNull),
        pinnedOrder = pinnedOrder,
        false,
        createdAt = parseIsoOrZero(createdAt),
        lastTs,
        membersJson = members?.takeIf { it.isNotEmpty() }?.let { mapperGson.toJson(it.map { m -> m.copy(isOnline = false) }) },
        lastMessageStatus = lastMsg?.status?.takeIf { it.isNotEmpty() },
        null,
        // Persist the reaction whitelist; stays null when the room carries none.
        allowedReactionsJson = allowedReactions?.let { mapperGson.toJson(it) },
        // Persist the auto-delete TTL.
        autoDeleteTtlSeconds = autoDeleteTtl,
        // Persist per-chat wallpaper; blank values are stored as null.
        wallpaperPresetId    = wallpaperPresetId?.takeIf { it.isNotBlank() },
        wallpaperColor       = wallpaperColor?.takeIf { it.isNotBlank() },
        wallpaperImageUrl    = wallpaperImageUrl?.takeIf { it.isNotBlank() },
    )
}

/**
 * The caller supplies the attachment and reactions. Without them the media fields stay empty and
 * reactions is null. The id falls back to clientId when serverId is null, and each reaction
 * receives that same id. Zero width or height and blank hash or thumb become null. Voice duration
 * and waveform are restored only when mediaType is "voice", and the waveform bytes are re-encoded
 * as Base64 without line wraps. Reply senderId is not stored, so it comes back as an empty string.
 */
internal fun MessageEntity.toUiModel(
    attachment: AttachmentEntity? = null,
    reactions: List<MessageReactionEntity> = emptyList(),
): Message = Message(
    id = serverId ?: clientId,
    roomId = chatId,
    senderId = senderId,
    senderName = senderName,
    content = body,
    mediaUrl = attachment?.remoteUrl,
    mediaType = attachment?.mediaType,
    mediaFileName = attachment?.fileName,
    mediaMimeType = attachment?.mime,
    mediaFileSize = attachment?.size ?: 0L,
    mediaWidth = attachment?.width?.takeIf { it > 0 },
    mediaHeight = attachment?.height?.takeIf { it > 0 },
    mediaBlurHash = attachment?.blurHash?.takeIf { it.isNotBlank() },
    mediaThumbUrl = attachment?.thumbUrl?.takeIf { it.isNotBlank() },
    // Round video only when the attachment is a video flagged as round.
    isRound = attachment?.isRound == true && attachment.mediaType == "video",
    status = mapStatusCode(status),
    createdAt = epochMsToIso(createdAt),
    seq = serverSeq,
    clientId = clientId,
    // Persisted markup is decoded back into the typed model.
    replyMarkup = replyMarkupJson?.let { decodeJson<InlineKeyboardMarkup>(it) },
    isBot = isBot,
    entities = entitiesJson?.let { decodeJsonList(it) },
    isDeleted = isDeleted,
    editDate = editDate?.let(::epochMsToIso),
    replyTo = replyToId?.let { id ->
        ReplyInfo(
            messageId = id,
            senderId = "",
            senderName = replyToSenderName,
            content = replyToBody ?: "",
        )
    },
    // Thread + forward fields.
    replyCount = replyCount,
    forwardFromUserId = forwardFromUserId,
    forwardFromUserName = forwardFromUserName,
    forwardDate = forwardDate,
    // Attach cached reactions; the message's serverId (or clientId) is used as messageId.
    reactions = reactions.takeIf { it.isNotEmpty() }?.map { it.toUiModel(messageId = serverId ?: clientId) },
    reactionViewedByMe = reactionViewedByMe,
    // Album / media group grouping.
    mediaGroupId = mediaGroupId,
    // Voice message metadata: duration and Base64 waveform.
    voiceDurationMs = attachment?.durationMs?.takeIf { it > 0 && attachment.mediaType == "voice" },
    voiceWaveform = attachment?.waveform
        ?.takeIf { attachment.mediaType == "voice" && it.isNotEmpty() }
        ?.let { bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP) },
    // Transcript is restored for voice messages and round videos.
    voiceTranscript = attachment?.voiceTranscript
        ?.takeIf { attachment.mediaType == "voice" || (attachment.mediaType == "video" && attachment.isRound) },
    poll = pollJson?.let { json ->
        runCatching { mapperGson.fromJson(json, Poll::class.java) }.getOrNull()
    },
    checklist = checklistJson?.let { json ->
        runCatching { mapperGson.fromJson(json, Checklist::class.java) }.getOrNull()
    },
    geo = geoJson?.let { json ->
        runCatching { mapperGson.fromJson(json, Geo::class.java) }.getOrNull()
    },
    call = callJson?.let { json ->
        runCatching { mapperGson.fromJson(json, CallMetadata::class.java) }.getOrNull()
    },
)

/**
 * The string messageId is passed in by the caller because the reaction is built here without
 * reading it from the entity.
 */
internal fun MessageReactionEntity.toUiModel(messageId: String): MessageReaction = MessageReaction(
    id = serverId,
    messageId = messageId,
    userId = userId,
    userName = userName,
    emoji = emoji,
    createdAt = epochMsToIso(createdAt),
)

/**
 * Row id 0 is passed for the new row, and an unparseable or blank createdAt is stored as 0.
 */
internal fun MessageReaction.toEntity(messageRowId: Long): MessageReactionEntity = MessageReactionEntity(
    id = 0,
    serverId = id,
    messageRowId = messageRowId,
    userId = userId,
    userName = userName,
    emoji = emoji,
    createdAt = parseIsoOrNull(createdAt) ?: 0L,
)

/**
 * Row id is passed as 0L. clientIdOverride keeps a caller's own clientId while serverId still
 * takes the model id. A positive model seq wins over the parameter: seq=0 with serverSeq=42 stores
 * 42. An unparseable createdAt is stored as the current time. Structured fields are written as
 * Gson JSON and read back by the decoders in MessageEntity.toUiModel.
 */
internal fun Message.toEntity(
    serverSeq: Long = 0L,
    readState: Int = 0,
    clientIdOverride: String? = null,
): MessageEntity = MessageEntity(
    0L,
    clientId = clientIdOverride ?: id,
    serverId = id,
    chatId = roomId,
    senderId = senderId,
    senderName = senderName,
    body = content,
    createdAt = parseIsoOrNull(createdAt) ?: System.currentTimeMillis(),
    editDate = editDate?.let(::parseIsoOrNull),
    isDeleted = isDeleted,
    isBot = isBot,
    serverSeq = if (seq > 0) seq else serverSeq,
    status = mapStatusString(status),
    readState = readState,
    replyToId = replyTo?.messageId,
    replyToSenderName = replyTo?.senderName?.takeIf { it.isNotBlank() },
    replyToBody = replyTo?.content?.takeIf { it.isNotBlank() },
    // Thread + forward fields.
    replyCount = replyCount,
    reactionViewedByMe = reactionViewedByMe,
    // Album grouping id.
    mediaGroupId = mediaGroupId,
    forwardFromUserId = forwardFromUserId,
    forwardFromUserName = forwardFromUserName,
    forwardDate = forwardDate,
    // Structured payloads are stored as JSON.
    entitiesJson = entities?.let { mapperGson.toJson(it) },
    replyMarkupJson = replyMarkup?.let { mapperGson.toJson(it) },
    pollJson = poll?.let { mapperGson.toJson(it) },
    checklistJson = checklist?.let { mapperGson.toJson(it) },
    geoJson = geo?.let { mapperGson.toJson(it) },
    callJson = call?.let { mapperGson.toJson(it) },
)

/**
 * Builds the attachment row for an already inserted message identified by messageRowId.
 */
internal fun Message.toAttachmentEntity(messageRowId: Long): AttachmentEntity? {
    // An attachment is persisted when there is a media URL, a media type or a thumbnail URL.
    val hasContent = !mediaUrl.isNullOrBlank() || !mediaType.isNullOrBlank() ||
        !mediaThumbUrl.isNullOrBlank()
    // Returning null here means the caller has no attachment row to write.
    if (!hasContent) return null
    // Decode the Base64 waveform into bytes for storage.
    val waveformBytes: ByteArray? = voiceWaveform
        ?.takeIf { it.isNotBlank() }
        ?.let { b64 -> runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() }
    // mime falls back to mediaType and then to "application/octet-stream", so a voice message with
    // no mime stores "voice". A null mediaType becomes "file". If the waveform is not valid Base64
    // it is stored as null, but the attachment is still saved.
    return AttachmentEntity(
        0L,
        messageRowId = messageRowId,
        remoteUrl = mediaUrl?.takeIf { it.isNotBlank() },
        null,
        mime = mediaMimeType ?: mediaType ?: "application/octet-stream",
        mediaType = mediaType ?: "file",
        fileName = mediaFileName,
        size = mediaFileSize,
        width = mediaWidth?.takeIf { it > 0 },
        height = mediaHeight?.takeIf { it > 0 },
        durationMs = voiceDurationMs?.takeIf { it > 0 },
        blurHash = mediaBlurHash?.takeIf { it.isNotBlank() },
        thumbUrl = mediaThumbUrl?.takeIf { it.isNotBlank() },
        null,
        null,
        waveform = waveformBytes,
        // Transcript is persisted only for voice messages or round videos.
        voiceTranscript = voiceTranscript?.takeIf {
            // A blank transcript is stored as null. isRound is kept only for video, matching the
            // check on the read side.
            it.isNotBlank() && (mediaType == "voice" || (mediaType == "video" && isRound))
        },
        isRound = isRound && mediaType == "video",
    )
}

// Maps the stored integer status code to its display string.
// 0=SENDING  1=SENT  2=DELIVERED  3=READ  -1=FAILED
private fun mapStatusCode(code: Int): String = when (code) {
    // Any other code, for example 7, reads back as "sent".
    0  -> "sending"
    1  -> "sent"
    2  -> "delivered"
    3  -> "read"
    -1 -> "failed"
    else -> "sent"
}

/**
 * Matches case-insensitively, so "READ" gives 3. A null or unknown string gives 1, which means an
 * unknown status reads back as "sent" after a round trip.
 */
private fun mapStatusString(raw: String?): Int = when (raw?.lowercase()) {
    "sending"   -> 0
    "sent"      -> 1
    "delivered" -> 2
    "read"      -> 3
    "failed"    -> -1
    else        -> 1
}

/**
 * Parse an ISO-8601 string to epoch millis. Accepts both shapes:
 *  - UTC with a trailing `Z` → `Instant.parse`
 *  - an explicit `+HH:MM` offset → `OffsetDateTime.parse`
 *
 * Blank strings return null without parsing; unparseable input returns null.
 */
private fun parseIsoOrNull(iso: String): Long? {
    // A blank string returns here before any logging, so blank input is never sampled.
    if (iso.isBlank()) return null
    return try {
        // A string that Instant.parse rejects with DateTimeParseException is retried as
        // OffsetDateTime. Any other throwable goes to the outer catch and yields null.
        Instant.parse(iso).toEpochMilli().also { maybeLogIsoSample(iso, "Z") }
    } catch (_: DateTimeParseException) {
        // Fall back to OffsetDateTime for explicit `+HH:MM` offsets.
        try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli().also {
                maybeLogIsoSample(iso, "offset")
            }
        } catch (_: Throwable) {
            maybeLogIsoSample(iso, "fail")
            null
        }
    } catch (_: Throwable) {
        maybeLogIsoSample(iso, "fail")
        null
    }
}

/**
 * The flag is set before logging, so later calls return at once. Only the length and the last
 * eight characters of the sample are logged.
 */
private fun maybeLogIsoSample(iso: String, shape: String) {
    if (isoShapeLogged) return
    isoShapeLogged = true
    Log.i(
        "ChatIsoShape",
        "event=chat_iso_shape_observed shape=$shape sample_len=${iso.length} sample_suffix=${iso.takeLast(8)}",
    )
}

/**
 * 0 stands for a blank or unparseable timestamp; for example, a blank createdAt stores 0.
 */
private fun parseIsoOrZero(iso: String): Long = parseIsoOrNull(iso) ?: 0L

/**
 * Instant.toString renders UTC with a trailing Z, so its output is accepted by the Instant.parse
 * branch of parseIsoOrNull. An input of 0 gives the epoch instant.
 */
private fun epochMsToIso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/**
 * Branch order matters. Poll, checklist, geo and call always get a fixed prefix followed by the
 * content or a default label, even when content is present. Other messages show non-blank content
 * first and fall back to a type label only when the text is blank. A message with no text, URL or
 * file name gets an empty preview.
 */
private fun Message.computePersistedPreview(): String = when {
    mediaType == "poll" -> "\uD83D\uDCCA " + content.ifBlank { "Опрос" }
    mediaType == "checklist" -> "\u2611\uFE0F " + content.ifBlank { "Список" }
    mediaType == "geo" -> "\uD83D\uDCCD " + content.ifBlank { "Геопозиция" }
    mediaType == "call" -> "\uD83D\uDCDE " + content.ifBlank { "Звонок" }
    content.isNotBlank() -> content
    mediaType == "image" -> "Фото"
    mediaType == "video" -> if (isRound) "\uD83D\uDCF9 Видео-сообщение" else "Видео"
    mediaUrl.isNullOrBlank() && mediaFileName.isNullOrBlank() -> ""
    else -> "Файл"
}

/**
 * reified T is needed for T::class.java. Any exception returns null. It suits non-generic types
 * only, so lists go through decodeJsonList.
 */
private inline fun <reified T> decodeJson(json: String): T? = try {
    mapperGson.fromJson(json, T::class.java)
} catch (_: Throwable) {
    null
}

private inline fun <reified T> decodeJsonList(json: String): List<T>? = try {
    // The type is parameterized so Gson builds elements of type T rather than generic maps.
    val type = TypeToken.getParameterized(List::class.java, T::class.java).type
    mapperGson.fromJson<List<T>>(json, type)
} catch (_: Throwable) {
    null
}
