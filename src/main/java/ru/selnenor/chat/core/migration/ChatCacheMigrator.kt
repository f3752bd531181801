package ru.selnenor.chat.core.migration

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.entity.AttachmentEntity
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Message

/**
 * Разовый перенос старого JSON-кеша чатов из SharedPreferences в Room.
 * После первого успешного прогона ключи кеша удалены: следующие вызовы
 * ничего не делают (нет ключа в prefs).
 *
 * Имена файла и ключей SharedPreferences у parent и child различаются —
 * это и есть параметризация через [Config].
 *
 * Контракт:
 *  - при любой ошибке — очистка БД + очистка SP-ключей, чтобы при следующей
 *    попытке не зациклиться на том же мусоре;
 *  - не дёргает сеть — только парсит JSON и пишет в БД через [MessageWriter];
 *  - по завершении чистит ключи [Config.roomsKey] и
 *    [Config.messagesKeyPrefix] — повторный запуск выходит мгновенно.
 *
 * Логи в формате event=… variant=….
 */
class ChatCacheMigrator(
    private val context: Context,
    private val writer: MessageWriter,
    private val db: AppChatDatabase,
    private val logger: ChatCoreLogger,
    private val config: Config,
) {
    /** Идентификаторы SP-ключей исходного кеша. Различается у parent и child apps. */
    data class Config(
        val prefsFileName: String,
        val roomsKey: String,
        val messagesKeyPrefix: String?,
    ) {
        companion object {
            /** Parent app: `cache_rooms` + `cache_messages_<roomId>`. */
            val PARENT = Config(
                prefsFileName = "offline_cache",
                roomsKey = "cache_rooms",
                messagesKeyPrefix = "cache_messages_",
            )
            /** Child app: только `cache_child_rooms`, без per-room messages. */
            val CHILD = Config(
                prefsFileName = "offline_cache",
                roomsKey = "cache_child_rooms",
                messagesKeyPrefix = null,
            )
        }
    }

    /**
     * Исход прогона миграции.
     */
    sealed class Outcome {
        /** Кеш пуст или уже мигрирован — ничего не делали. */
        object NothingToDo : Outcome()

        /** Прогон прошёл, SP-ключи очищены. */
        data class Succeeded(
            val chatCount: Int,
            val messageCount: Int,
            val attachmentCount: Int,
            val durationMs: Long,
        ) : Outcome()

        /** Ошибка миграции — БД и SP-ключи очищены. */
        data class FailedAndCleared(val cause: Throwable) : Outcome()
    }

    /**
     * Reads the legacy cache for the configured variant and moves it into Room. It returns
     * NothingToDo when the rooms key is absent, blank or holds an empty list. It returns Succeeded
     * after every write, and FailedAndCleared after any failure at the rooms level.
     */
    suspend fun migrate(): Outcome {
        val prefs = context.getSharedPreferences(config.prefsFileName, Context.MODE_PRIVATE)
        val roomsJson = prefs.getString(config.roomsKey, null)
        // A whitespace-only value counts as no cache, and its key is left in place.
        if (roomsJson.isNullOrBlank()) {
            logger.i(TAG, "event=chat_migration_skip reason=no_legacy_cache variant=${variantLabel()}")
            return Outcome.NothingToDo
        }

        val startedMs = System.currentTimeMillis()
        val gson = Gson()

        // Если парсинг чатов упал — чистим все SP-ключи и выходим, чтобы при следующем
        // запуске миграция не зациклилась на тех же данных.
        val rooms: List<ChatRoom>
        try {
            val type = object : TypeToken<List<ChatRoom>>() {}.type
            // Gson yields null for a JSON null literal, so that case falls into the empty-list
            // branch below.
            rooms = gson.fromJson<List<ChatRoom>>(roomsJson, type) ?: emptyList()
        } catch (t: Throwable) {
            logger.e(TAG, "event=chat_migration_parse_rooms_failed type=${t.javaClass.simpleName} message=${t.message}")
            // A rooms parse failure also wipes the whole database and every messages key, not just
            // this key.
            return failAndClear(prefs, t)
        }

        if (rooms.isEmpty()) {
            // Кеш существует, но пуст — всё равно убираем ключ, чтобы следующий прогон
            // выходил сразу.
            prefs.edit().remove(config.roomsKey).apply()
            logger.i(TAG, "event=chat_migration_skip reason=legacy_cache_empty variant=${variantLabel()}")
            return Outcome.NothingToDo
        }

        var messageCount = 0
        var attachmentCount = 0
        try {
            // 1. Чаты.
            val chats = rooms.map { legacyChatToEntity(it) }
            writer.upsertChats(chats)

            // 2. Сообщения — только если задан messagesKeyPrefix (один JSON-массив на комнату).
            if (config.messagesKeyPrefix != null) {
                for (room in rooms) {
                    // For PARENT and room id "42" this gives "cache_messages_42".
                    val key = config.messagesKeyPrefix + room.id
                    // A missing key means the room has no cached messages. It is not an error.
                    val json = prefs.getString(key, null) ?: continue
                    val messages: List<Message> = try {
                        val type = object : TypeToken<List<Message>>() {}.type
                        gson.fromJson<List<Message>>(json, type) ?: emptyList()
                    } catch (t: Throwable) {
                        // Точечная ошибка парсинга одной комнаты — другие комнаты
                        // всё ещё хотим перенести. Логируем и идём дальше.
                        logger.w(TAG, "event=chat_migration_skip_room_messages room_id=${room.id} reason=parse_failed type=${t.javaClass.simpleName}")
                        continue
                    }
                    // A writer exception here is not caught per room. It aborts the loop and goes
                    // to failAndClear, which also removes the chats upserted in step 1.
                    for (msg in messages) {
                        val entity = legacyMessageToEntity(msg)
                        val att = legacyAttachmentFor(msg)
                        if (att != null) {
                            writer.upsertMessageWithAttachments(entity, listOf(att))
                            // This counts messages that have an attachment. Each message carries
                            // at most one.
                            attachmentCount++
                        } else {
                            writer.upsertMessage(entity)
                        }
                        messageCount++
                    }
                }
            }

            // 3. Очистка SP-ключей — только после успешной записи.
            val editor = prefs.edit()
            // Keys are removed only after every write has returned, so a crash before this point
            // leaves the cache for the next run.
            editor.remove(config.roomsKey)
            if (config.messagesKeyPrefix != null) {
                for (room in rooms) editor.remove(config.messagesKeyPrefix + room.id)
            }
            // apply() writes to disk asynchronously. The in-memory prefs already lack the keys
            // when this returns.
            editor.apply()

            val dur = System.currentTimeMillis() - startedMs
            logger.i(TAG, "event=chat_migration_completed variant=${variantLabel()} chats=${chats.size} messages=$messageCount attachments=$attachmentCount duration_ms=$dur")
            return Outcome.Succeeded(chats.size, messageCount, attachmentCount, dur)
        } catch (t: Throwable) {
            logger.e(TAG, "event=chat_migration_failed type=${t.javaClass.simpleName} message=${t.message}")
            return failAndClear(prefs, t)
        }
    }

    /**
     * Wipe DB и SP-ключи при любой ошибке.
     */
    private fun failAndClear(prefs: SharedPreferences, cause: Throwable): Outcome {
        // clearAllTables empties every table in the database, including rows that existed before
        // this run.
        try { db.clearAllTables() } catch (t: Throwable) {
            logger.e(TAG, "event=chat_migration_wipe_failed type=${t.javaClass.simpleName}")
        }
        try {
            val editor = prefs.edit().remove(config.roomsKey)
            if (config.messagesKeyPrefix != null) {
                // This scans all stored keys rather than the room list, so it also catches
                // messages keys when the room list itself could not be parsed.
                for (k in prefs.all.keys) {
                    if (k.startsWith(config.messagesKeyPrefix)) editor.remove(k)
                }
            }
            editor.apply()
        } catch (_: Throwable) {}
        return Outcome.FailedAndCleared(cause)
    }

    private fun legacyChatToEntity(room: ChatRoom): ChatEntity {
        val last = room.lastMessage
        // Время последнего сообщения, 0 если его нет или дата не распарсилась.
        val lastAt = last?.createdAt?.let { parseIsoToEpochMsOrZero(it) } ?: 0L
        val createdAt = parseIsoToEpochMsOrZero(room.createdAt)
        // acceptState/hiddenAt/members переносим 1:1.
        val acceptState = room.myAcceptState ?: "accepted"
        val hiddenAt = room.myHiddenAt?.let { parseIsoToEpochMsOrNull(it) }
        // An empty members list is stored as null, the same as a missing one.
        val membersJson = room.members?.takeIf { it.isNotEmpty() }?.let { Gson().toJson(it) }
        return ChatEntity(
            id = room.id,
            type = room.type,
            title = room.name,
            lastMessageId = last?.id,
            lastMessageTs = lastAt,
            lastMessagePreview = last?.content?.take(ChatCacheMigrator.PREVIEW_MAX_CHARS),
            lastMessageSenderId = last?.senderId,
            lastMessageSenderName = last?.senderName,
            unreadCount = room.unreadCount,
            myAcceptState = acceptState,
            myHiddenAt = hiddenAt,
            updatedAt = lastAt,
            createdAt = createdAt,
            membersJson = membersJson,
        )
    }

    private fun legacyMessageToEntity(msg: Message): MessageEntity {
        // Если createdAt не распарсился — фолбэк к текущему времени с явным логом,
        // чтобы при аудите можно было увидеть, что произошло.
        val createdAtMs = parseIsoToEpochMsOrNull(msg.createdAt) ?: run {
            // The raw value is cut to 40 characters to keep the log line bounded.
            logger.w(TAG, "event=chat_migration_created_at_fallback message_id=${msg.id} raw=\"${msg.createdAt.take(40)}\"")
            System.currentTimeMillis()
        }
        val editDateMs = msg.editDate?.let { parseIsoToEpochMsOrNull(it) }
        return MessageEntity(
            rowId = 0, // autoincrement
            clientId = msg.id, // legacy нет client_id — переиспользуем server-id как ключ
            serverId = msg.id,
            chatId = msg.roomId,
            senderId = msg.senderId,
            senderName = msg.senderName,
            body = msg.content,
            createdAt = createdAtMs,
            editDate = editDateMs,
            isDeleted = msg.isDeleted,
            isBot = msg.isBot,
            status = mapStatus(msg.status),
            replyToId = msg.replyTo?.messageId,
            mediaGroupId = msg.mediaGroupId,
            replyCount = msg.replyCount,
            reactionViewedByMe = msg.reactionViewedByMe,
            forwardFromUserId = msg.forwardFromUserId,
            forwardFromUserName = msg.forwardFromUserName,
            forwardDate = msg.forwardDate,
            entitiesJson = msg.entities?.let { Gson().toJson(it) },
            replyMarkupJson = msg.replyMarkup?.let { Gson().toJson(it) },
        )
    }

    private fun legacyAttachmentFor(msg: Message): AttachmentEntity? {
        val url = msg.mediaUrl
        // A null or blank URL means no attachment row. For example, a message with only mediaType
        // set gets none.
        if (url.isNullOrBlank()) return null
        return AttachmentEntity(
            0L,
            0L,
            url,
            null,
            msg.mediaMimeType ?: msg.mediaType ?: DEFAULT_MIME,
            msg.mediaType ?: DEFAULT_MEDIA_TYPE,
            msg.mediaFileName,
            msg.mediaFileSize,
            null,
            null,
            null,
            null,
        )
    }

    /** Раскладывает строковый статус legacy-кеша в числовой статус MessageEntity. */
    private fun mapStatus(raw: String?): Int = when (raw?.lowercase()) {
        "sending" -> 0
        "sent", null -> 1
        "delivered" -> 2
        "read" -> 3
        "failed" -> -1
        else -> 1
    }

    /**
     * Best-effort парсинг ISO-8601. Возвращает null, если все стратегии не сработали,
     * так что вызывающий может подставить фолбэк с явным warn-логом. Стратегии
     * идут от самой строгой (Instant) к более либеральным (OffsetDateTime,
     * LocalDateTime как UTC), последней — число epoch-миллисекунд.
     */
    private fun parseIsoToEpochMsOrNull(iso: String): Long? {
        if (iso.isBlank()) return null
        // The order matters. A plain digit string fails all three parsers and only reaches the
        // numeric fallback.
        try { return Instant.parse(iso).toEpochMilli() } catch (_: Throwable) {}
        try { return OffsetDateTime.parse(iso).toInstant().toEpochMilli() } catch (_: Throwable) {}
        // A string with no zone or offset is read as UTC.
        try { return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() } catch (_: Throwable) {}
        // A digit string is taken as epoch milliseconds as is, so "12345" gives 12345.
        try { return iso.toLong() } catch (_: Throwable) {}
        return null
    }

    /**
     * Epoch 0 stands in for "no time" in chat fields.
     */
    private fun parseIsoToEpochMsOrZero(iso: String): Long = parseIsoToEpochMsOrNull(iso) ?: 0L

    private fun variantLabel(): String = when (config) {
        // Config is a data class, so this compares all fields. A custom Config equal to PARENT in
        // every field is also labelled "parent".
        Config.PARENT -> "parent"
        Config.CHILD -> "child"
        else -> "custom"
    }

    companion object {
        private const val TAG = "ChatCacheMigrator"
        private const val DEFAULT_MEDIA_TYPE = "file"
        private const val DEFAULT_MIME = "application/octet-stream"
        /**
         * A 500-character message keeps its first 200 characters as the preview.
         */
        private const val PREVIEW_MAX_CHARS = 200
    }
}
