package ru.selnenor.chat.core.scheduled

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.database.dao.ScheduledMessageDao
import ru.selnenor.chat.core.database.entity.ScheduledMessageEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.ScheduleMessageRequest
import ru.selnenor.chat.core.model.ScheduleMessageResult
import ru.selnenor.chat.core.model.ScheduledMessage
import ru.selnenor.chat.core.model.ScheduledMessageDto
import ru.selnenor.chat.core.model.UpdateScheduledMessageRequest

/**
 * Кеш + операции отложенных (scheduled) сообщений.
 *
 * Локально — [ScheduledMessageDao]. Сеть — [ChatApi].
 *
 * WS-события добавления / обновления / отмены применяются через [onWsAdded], [onWsUpdated]
 * и [onWsCancelled] и попадают в `observeByRoom`/`observeCountByRoom`.
 *
 * SEC: payload не логируется (контент/медиа/entities) — только id, roomId и счётчики.
 */
public class ScheduledMessageRepository(
    private val api: ChatApi,
    private val dao: ScheduledMessageDao,
    private val logger: ChatCoreLogger,
) {
    /**
     * Used only by the WebSocket handlers, to decode the "message" element into
     * ScheduledMessageDto.
     */
    private val gson = Gson()

    /**
     * Стрим отложенных сообщений по комнате.
     */
    public fun observeByRoom(roomId: String): Flow<List<ScheduledMessage>> =
        dao.observeByRoom(roomId).map { list -> list.map { it.toDomain() } }

    /**
     * Стрим количества отложенных сообщений в комнате.
     */
    public fun observeCountByRoom(roomId: String): Flow<Int> =
        dao.observeCountByRoom(roomId)

    /**
     * Однократное чтение текущего списка отложенных сообщений комнаты.
     */
    public suspend fun snapshotByRoom(roomId: String): List<ScheduledMessage> =
        dao.getByRoom(roomId).map { it.toDomain() }

    /**
     * Полное обновление списка комнаты с сервера: локальные строки комнаты заменяются ответом.
     */
    public suspend fun refreshForRoom(roomId: String): Result<Unit> = runCatching {
        // A non-2xx status throws inside runCatching, so the caller gets a failed Result and
        // onFailure logs it; the DAO is not touched in that case.
        val resp = api.listScheduledByRoom(roomId)
        if (!resp.isSuccessful) error("listScheduledByRoom failed: HTTP ${resp.code()}")
        // A 2xx with no body returns success early and leaves the cached rows of the room as they
        // were.
        val body = resp.body() ?: return@runCatching
        // An empty items list still reaches replaceByRoom; only an absent body skips the write.
        val entities = body.items.map { it.toEntity() }
        dao.replaceByRoom(roomId, entities)
        logger.i(
            TAG,
            "event=scheduled_refresh_ok room_id=$roomId count=${entities.size}",
        )
    }.onFailure { err ->
        logger.w(
            TAG,
            "event=scheduled_refresh_failed room_id=$roomId err=${err.message}",
        )
    }

    /**
     * Создание + optimistic insert с `local-{uuid}` ключом, после ответа `replace` на server-ID.
     * Возвращает [ScheduleMessageResult.Success] с server-canonical [ScheduledMessage],
     * [ScheduleMessageResult.Error] — при сетевой ошибке / server reject. Контент при
     * error НЕ persist-ится.
     *
     * [clientIdOverride] — clientId от вызывающего. Если null или пустой — repo генерит сам.
     */
    public suspend fun schedule(
        roomId: String,
        senderId: String,
        senderName: String,
        content: String,
        replyToId: String?,
        entities: JsonElement?,
        scheduledAtMs: Long,
        clientIdOverride: String? = null,
    ): ScheduleMessageResult {
        // A blank override is treated like null, so "  " gets a fresh random UUID. The same
        // clientId goes into both the temporary row and the request.
        val clientId = clientIdOverride?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        // Instant.toString gives ISO-8601 in UTC with a trailing Z; this string is what the server
        // receives, while the local row keeps the raw milliseconds.
        val scheduledAtIso = Instant.ofEpochMilli(scheduledAtMs).toString()
        // Random id for the optimistic row. Every exit path below deletes by this key, so it must
        // stay distinct from the server id that later replaces it.
        val tempId = "local-${UUID.randomUUID()}"
        // One clock reading fills both createdAt and updatedAt of the temporary row; on success
        // the server's own timestamps replace them.
        val nowMs = System.currentTimeMillis()
        // Optimistic insert — UI рисует row сразу. status='pending'.
        dao.upsert(
            ScheduledMessageEntity(
                id = tempId,
                roomId = roomId,
                senderId = senderId,
                senderName = senderName,
                clientId = clientId,
                content = content,
                replyToMessageId = replyToId,
                entitiesJson = entities?.toString(),
                scheduledAt = scheduledAtMs,
                status = STATUS_PENDING,
                createdAt = nowMs,
                updatedAt = nowMs,
            )
        )
        // Every path out of this block removes the temporary row: the non-2xx branch, the catch
        // block, and the success path before it stores the server copy.
        return try {
            val resp = api.scheduleMessage(
                roomId = roomId,
                request = ScheduleMessageRequest(content, replyToId, clientId, entities, scheduledAtIso),
            )
            // The early return leaves the try without passing through catch, so the temporary row
            // has to be deleted here too; the result carries the HTTP code.
            if (!resp.isSuccessful) {
                dao.deleteById(tempId)
                return ScheduleMessageResult.Error(
                    throwable = RuntimeException("scheduleMessage HTTP ${resp.code()}"),
                    httpCode = resp.code(),
                )
            }
            // error() throws IllegalStateException, which lands in the catch below; the Error it
            // produces has no httpCode.
            val dto = resp.body() ?: error("scheduleMessage empty body")
            // Заменяем temp row на server-canonical (id может отличаться).
            dao.deleteById(tempId)
            // The server id may differ from tempId, so the server row is stored as a new row
            // rather than an update of the temporary one.
            val saved = dto.toEntity()
            dao.upsert(saved)
            logger.i(
                TAG,
                "event=scheduled_create_ok id=${saved.id} room=$roomId",
            )
            // Success is built from the stored entity, so fields defaulted by toEntity appear as
            // stored, not as the caller sent them.
            ScheduleMessageResult.Success(saved.toDomain())
        } catch (err: Throwable) {
            // Also reached if a DAO call after the network step throws, so the delete can run a
            // second time for the same tempId.
            dao.deleteById(tempId)
            logger.w(
                TAG,
                "event=scheduled_create_failed err=${err.message}",
            )
            // An Error without httpCode marks a transport, parse or DAO failure rather than an
            // HTTP rejection.
            ScheduleMessageResult.Error(err)
        }
    }

    /**
     * Отложенная отправка медиа.
     *
     * Та же optimistic схема что [schedule]: пункт сразу в `observeByRoom`
     * со `local-{uuid}` ключом и media fields из [file] (filename / mime / bytes), чтобы UI
     * мог отрендерить его до сети. После 2xx — replace на server-canonical row.
     */
    public suspend fun scheduleWithAttachment(
        roomId: String,
        senderId: String,
        senderName: String,
        content: String,
        replyToId: String?,
        scheduledAtMs: Long,
        file: File,
        mimeType: String,
        mediaType: String,
        clientIdOverride: String? = null,
    ): ScheduleMessageResult {
        val clientId = clientIdOverride?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val scheduledAtIso = Instant.ofEpochMilli(scheduledAtMs).toString()
        // Same temporary-key scheme as schedule; it is cleaned up the same way on every exit.
        val tempId = "local-${UUID.randomUUID()}"
        // java.io.File.length() returns 0 for a missing file, so the optimistic row would show 0
        // bytes in that case.
        val nowMs = System.currentTimeMillis()
        // Optimistic insert — UI рисует row сразу. status='pending'.
        // mediaUrl остаётся null: server-side URL появится только после 2xx-ответа.
        // mediaFileName / mediaMimeType / mediaFileSize берутся из [file] и [mimeType].
        dao.upsert(
            ScheduledMessageEntity(
                id = tempId,
                roomId = roomId,
                senderId = senderId,
                senderName = senderName,
                clientId = clientId,
                content = content,
                replyToMessageId = replyToId,
                mediaUrl = null,
                mediaType = mediaType,
                mediaFileName = file.name,
                mediaMimeType = mimeType,
                mediaFileSize = file.length(),
                mediaWidth = null,
                mediaHeight = null,
                mediaBlurHash = null,
                mediaThumbUrl = null,
                entitiesJson = null,
                scheduledAt = scheduledAtMs,
                status = STATUS_PENDING,
                createdAt = nowMs,
                updatedAt = nowMs,
            ),
        )
        return try {
            // Each text field goes as its own text/plain part. If toMediaTypeOrNull cannot parse a
            // type, it yields null and the part is sent without one.
            val scheduledAtBody = scheduledAtIso.toRequestBody("text/plain".toMediaTypeOrNull())
            // Sent under the form name "file" with the local file name. asRequestBody reads the
            // file when the request body is written, not here.
            val filePart = MultipartBody.Part.createFormData(
                name = "file",
                filename = file.name,
                body = file.asRequestBody(mimeType.toMediaTypeOrNull()),
            )
            // Blank content or a blank replyToId becomes a null part instead of an empty string,
            // although the optimistic row above stored the original values.
            val contentBody = content.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull())
            val clientIdBody = clientId.toRequestBody("text/plain".toMediaTypeOrNull())
            val replyToBody = replyToId?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull())

            val resp = api.scheduleAttachment(
                roomId = roomId,
                scheduledAt = scheduledAtBody,
                file = filePart,
                content = contentBody,
                clientId = clientIdBody,
                replyToId = replyToBody,
            )
            // Same explicit cleanup as in schedule, because this return bypasses the catch block.
            if (!resp.isSuccessful) {
                dao.deleteById(tempId)
                return ScheduleMessageResult.Error(
                    throwable = RuntimeException("scheduleAttachment HTTP ${resp.code()}"),
                    httpCode = resp.code(),
                )
            }
            // A missing body throws into the catch, which deletes the temporary row.
            val dto = resp.body() ?: error("scheduleAttachment empty body")
            // Заменяем temp row на server-canonical (id может отличаться).
            dao.deleteById(tempId)
            val saved = dto.toEntity()
            dao.upsert(saved)
            // The log holds only ids, the media type and the byte count; the file name and content
            // stay out of it.
            logger.i(
                TAG,
                "event=scheduled_attachment_create_ok id=${saved.id} room=$roomId " +
                    "media_type=$mediaType bytes=${file.length()}",
            )
            ScheduleMessageResult.Success(saved.toDomain())
        } catch (err: Throwable) {
            dao.deleteById(tempId)
            logger.w(
                TAG,
                "event=scheduled_attachment_create_failed err=${err.message}",
            )
            ScheduleMessageResult.Error(err)
        }
    }

    /**
     * Изменение content / entities / scheduled_at.
     *
     * После 2xx в DAO записывается именно то, что вернул сервер.
     */
    public suspend fun update(
        id: String,
        content: String? = null,
        entities: JsonElement? = null,
        scheduledAtMs: Long? = null,
    ): ScheduleMessageResult {
        // Null stays null, so the request carries only the fields the caller passed.
        val scheduledAtIso = scheduledAtMs?.let { Instant.ofEpochMilli(it).toString() }
        // No optimistic write here: the local row keeps its old values until the server answers,
        // and on any failure it is left unchanged.
        return try {
            val resp = api.updateScheduledMessage(
                id = id,
                request = UpdateScheduledMessageRequest(content, entities, scheduledAtIso),
            )
            if (!resp.isSuccessful) {
                return ScheduleMessageResult.Error(
                    throwable = RuntimeException("updateScheduledMessage HTTP ${resp.code()}"),
                    httpCode = resp.code(),
                )
            }
            val dto = resp.body() ?: error("updateScheduledMessage empty body")
            val saved = dto.toEntity()
            // Upserts by the server-returned id, replacing the cached row wholesale.
            dao.upsert(saved)
            ScheduleMessageResult.Success(saved.toDomain())
        } catch (err: Throwable) {
            ScheduleMessageResult.Error(err)
        }
    }

    /** Отмена отложенного сообщения. Idempotent на 404/204 — repo трактует как success. */
    public suspend fun cancel(id: String): Result<Unit> = runCatching {
        // Read before the delete so that the row can be restored. If the id is not cached, cached
        // is null and no restore happens.
        val cached = dao.getById(id)
        // Optimistic delete, so observers drop the row before the network call finishes.
        dao.deleteById(id)
        val resp = try {
            api.cancelScheduledMessage(id)
        } catch (err: Throwable) {
            // Восстанавливаем row, чтобы UI не расходился с сервером.
            cached?.let { dao.upsert(it) }
            // Rethrown inside runCatching, so it becomes the failed Result and is logged by
            // onFailure.
            throw err
        }
        // Success means any 2xx status or 404. Example: 500 puts the cached row back and fails,
        // while 404 leaves the row deleted and succeeds. 204 is already 2xx, so its entry in the
        // set changes nothing.
        if (!resp.isSuccessful && resp.code() !in setOf(HTTP_NO_CONTENT, HTTP_NOT_FOUND)) {
            // Восстанавливаем row, чтобы UI не расходился с сервером.
            cached?.let { dao.upsert(it) }
            // Thrown after the restore, so the DAO again matches what the server presumably still
            // holds.
            error("cancelScheduledMessage HTTP ${resp.code()}")
        }
        logger.i(
            TAG,
            "event=scheduled_cancel_ok id=$id",
        )
    }.onFailure { err ->
        logger.w(
            TAG,
            "event=scheduled_cancel_failed err=${err.message}",
        )
    }

    /** Немедленная отправка отложенного сообщения; ответ сервера записывается в DAO. */
    public suspend fun sendNow(id: String): ScheduleMessageResult = try {
        // No optimistic step: the DAO changes only after a 2xx answer with a body.
        val resp = api.sendScheduledNow(id)
        if (!resp.isSuccessful) {
            ScheduleMessageResult.Error(
                throwable = RuntimeException("sendScheduledNow HTTP ${resp.code()}"),
                httpCode = resp.code(),
            )
        } else {
            val dto = resp.body() ?: error("sendScheduledNow empty body")
            val saved = dto.toEntity()
            // The server's copy, including its status field, overwrites the row with the same id.
            dao.upsert(saved)
            ScheduleMessageResult.Success(saved.toDomain())
        }
    } catch (err: Throwable) {
        ScheduleMessageResult.Error(err)
    }

    /**
     * Применить WS-событие добавления отложенного сообщения. payload: `{message: ScheduledMessageDto}`.
     * Строка upsert-ится в DAO.
     */
    public suspend fun onWsAdded(payload: JsonElement?) {
        // A payload that is not a JSON object makes asJsonObject throw; this is caught and logged.
        // A null payload or a missing "message" returns silently.
        runCatching {
            val obj = payload?.asJsonObject ?: return@runCatching
            val msgEl = obj.get("message") ?: return@runCatching
            // A JSON null under "message" makes fromJson return null, so the handler exits without
            // writing.
            val dto = gson.fromJson(msgEl, ScheduledMessageDto::class.java) ?: return@runCatching
            // Upsert by id, so a repeated event, or the echo of a create this client already
            // stored, rewrites the same row.
            dao.upsert(dto.toEntity())
            logger.i(
                TAG,
                "event=ws_scheduled_added id=${dto.id} room=${dto.roomId}",
            )
        }.onFailure { err ->
            logger.w(
                TAG,
                "event=ws_scheduled_added_parse_failed err=${err.message}",
            )
        }
    }

    /**
     * Применить WS-событие обновления отложенного сообщения. payload: `{message: ScheduledMessageDto}`.
     * Строка upsert-ится в DAO.
     */
    public suspend fun onWsUpdated(payload: JsonElement?) {
        // Same parsing as onWsAdded. Events are applied in arrival order with no timestamp check,
        // so the last event processed wins.
        runCatching {
            val obj = payload?.asJsonObject ?: return@runCatching
            val msgEl = obj.get("message") ?: return@runCatching
            val dto = gson.fromJson(msgEl, ScheduledMessageDto::class.java) ?: return@runCatching
            dao.upsert(dto.toEntity())
            logger.i(
                TAG,
                "event=ws_scheduled_updated id=${dto.id}",
            )
        }.onFailure { err ->
            logger.w(
                TAG,
                "event=ws_scheduled_updated_parse_failed err=${err.message}",
            )
        }
    }

    /**
     * Применить WS-событие отмены отложенного сообщения. payload: `{id}`. Удаляем строку;
     * `observeByRoom` пере-emit-ит список без неё.
     */
    public suspend fun onWsCancelled(payload: JsonElement?) {
        runCatching {
            val obj = payload?.asJsonObject ?: return@runCatching
            // asString throws for an object or array id; the runCatching below catches it. A
            // numeric id is turned into its string form.
            val id = obj.get("id")?.asString ?: return@runCatching
            // Deletes by id whether or not the row is cached, so a cancel for an unknown id has no
            // visible effect.
            dao.deleteById(id)
            logger.i(
                TAG,
                "event=ws_scheduled_cancelled id=$id",
            )
        }.onFailure { err ->
            logger.w(
                TAG,
                "event=ws_scheduled_cancelled_parse_failed err=${err.message}",
            )
        }
    }

    /**
     * Normalises server data for storage. Blank optional strings become null, a missing sender
     * name or content becomes "", and a blank or absent status becomes "pending". Example:
     * createdAt null → "" → parseIsoToEpochMs returns null → the current clock time.
     */
    private fun ScheduledMessageDto.toEntity(): ScheduledMessageEntity = ScheduledMessageEntity(
        id = id,
        roomId = roomId,
        senderId = senderId,
        senderName = senderName ?: "",
        clientId = clientId?.takeIf { it.isNotBlank() },
        content = content ?: "",
        replyToMessageId = replyToMessageId?.takeIf { it.isNotBlank() },
        replyToSenderId = replyTo?.senderId,
        replyToSenderName = replyTo?.senderName,
        replyToContent = replyTo?.content,
        mediaUrl = mediaUrl?.takeIf { it.isNotBlank() },
        mediaType = mediaType?.takeIf { it.isNotBlank() },
        mediaFileName = mediaFileName?.takeIf { it.isNotBlank() },
        mediaMimeType = mediaMimeType?.takeIf { it.isNotBlank() },
        mediaFileSize = mediaFileSize,
        mediaWidth = mediaWidth,
        mediaHeight = mediaHeight,
        mediaBlurHash = mediaBlurHash,
        mediaThumbUrl = mediaThumbUrl,
        entitiesJson = entities?.toString(),
        scheduledAt = parseIsoToEpochMs(scheduledAt) ?: System.currentTimeMillis(),
        status = status?.takeIf { it.isNotBlank() } ?: STATUS_PENDING,
        createdAt = parseIsoToEpochMs(createdAt ?: "") ?: System.currentTimeMillis(),
        updatedAt = parseIsoToEpochMs(updatedAt ?: "") ?: System.currentTimeMillis(),
    )

    /**
     * Plain field copy; only the timestamp names gain the Ms suffix.
     */
    private fun ScheduledMessageEntity.toDomain(): ScheduledMessage = ScheduledMessage(
        id = id,
        roomId = roomId,
        senderId = senderId,
        senderName = senderName,
        clientId = clientId,
        content = content,
        replyToMessageId = replyToMessageId,
        replyToSenderId = replyToSenderId,
        replyToSenderName = replyToSenderName,
        replyToContent = replyToContent,
        mediaUrl = mediaUrl,
        mediaType = mediaType,
        mediaFileName = mediaFileName,
        mediaMimeType = mediaMimeType,
        mediaFileSize = mediaFileSize,
        mediaWidth = mediaWidth,
        mediaHeight = mediaHeight,
        mediaBlurHash = mediaBlurHash,
        mediaThumbUrl = mediaThumbUrl,
        entitiesJson = entitiesJson,
        scheduledAtMs = scheduledAt,
        status = status,
        createdAtMs = createdAt,
        updatedAtMs = updatedAt,
    )

    /**
     * Blank input returns null without parsing. Otherwise Instant.parse is tried first, then
     * OffsetDateTime.parse for strings with an explicit offset such as +03:00; null is returned
     * only if both fail.
     */
    private fun parseIsoToEpochMs(iso: String): Long? {
        if (iso.isBlank()) return null
        return runCatching { Instant.parse(iso).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
            .getOrNull()
    }

    /**
     * STATUS_PENDING marks optimistic rows and also fills in a missing server status. The two HTTP
     * codes are the non-2xx answers that cancel accepts.
     */
    companion object {
        private const val TAG = "ScheduledMessageRepo"
        private const val STATUS_PENDING = "pending"
        private const val HTTP_NO_CONTENT = 204
        private const val HTTP_NOT_FOUND = 404
    }
}
