/*
 * Keeps a local Room table of chat folders in step with the server, through HTTP calls and
 * WebSocket events. Screens read foldersFlow, and every change path only writes through the DAO,
 * so the Flow re-emits on its own. The HTTP methods log key=value events and turn failures into a
 * Result or a CreateChatFolderResult instead of throwing. Server objects are ChatFolder values;
 * they are stored as ChatFolderEntity rows, with the id lists kept as JSON strings and the
 * timestamps as epoch milliseconds. Reading a row back fills the second constructor argument with
 * an empty string and the last two with null, so those values do not survive a round trip.
 */
package ru.selnenor.chat.core.folder

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.selnenor.chat.core.database.dao.ChatFolderDao
import ru.selnenor.chat.core.database.entity.ChatFolderEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.CreateChatFolderRequest
import ru.selnenor.chat.core.model.CreateChatFolderResult
import ru.selnenor.chat.core.model.GetChatFoldersResponse
import ru.selnenor.chat.core.model.ReorderChatFoldersRequest
import ru.selnenor.chat.core.model.UpdateChatFolderRequest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Репозиторий папок чатов.
 *
 * Offline-first:
 *  - [foldersFlow] читает из Room — обновления приходят сами
 *    (после [refresh] или WS-пуша).
 *  - [refresh] подтягивает список с сервера и пишет в БД.
 *  - [onWsFolderUpdated]/[onWsFolderDeleted]/[onWsFoldersReordered] обновляют БД,
 *    а Flow сам пушит изменения подписчикам.
 */
class ChatFolderRepository(
    private val api: ChatFolderApi,
    private val dao: ChatFolderDao,
    private val logger: ChatCoreLogger,
) {
    /**
     * Used both to parse WebSocket payloads and to encode and decode the list columns of
     * ChatFolderEntity.
     */
    private val gson = Gson()
    /** Тип `List<String>` для десериализации include_chat_ids / include_types. */
    private val stringListType = TypeToken.getParameterized(List::class.java, String::class.java).type

    /** Поток папок из Room, смапленный в [ChatFolder] с массивами. */
    val foldersFlow: Flow<List<ChatFolder>> = dao.observeAll().map { entities ->
        entities.map { it.toModel() }
    }

    /**
     * Подтянуть все папки с сервера и обновить БД. Полная замена таблицы snapshot'ом.
     */
    suspend fun refresh() {
        // runCatching is inline, so the return inside the block leaves refresh itself. On an HTTP
        // failure the table is left as it was.
        runCatching {
            val response = api.listFolders()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                logger.w(TAG, "event=folder_refresh_http_failed code=${response.code()}")
                return
            }
            // Each folder goes through toEntity, so blank emojis become null and unparseable
            // timestamps become 0.
            val entities = body.folders.map { it.toEntity() }
            dao.replaceAll(entities)
            logger.i(TAG, "event=folder_refresh_ok count=${entities.size}")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_refresh_failed err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    /**
     * Создать папку. При успехе — обновляет БД и возвращает сохранённый [ChatFolder].
     * При 402 возвращает [CreateChatFolderResult.PremiumRequired] БЕЗ записи в БД.
     */
    suspend fun createFolder(request: CreateChatFolderRequest): CreateChatFolderResult = runCatching {
        // Outcomes: a 2xx with a body gives Success, 402 gives PremiumRequired, any other code
        // gives Error, and a thrown exception gives Error through getOrElse.
        val response = api.createFolder(request)
        // A successful status with an empty body counts as a failure and ends up in the Error
        // branch, because 2xx is never 402.
        if (!response.isSuccessful || response.body() == null) {
            if (response.code() == 402) {
                logger.i(TAG, "event=folder_create_premium_required")
                CreateChatFolderResult.PremiumRequired
            } else {
                logger.w(TAG, "event=folder_create_http_failed code=${response.code()}")
                CreateChatFolderResult.Error(Exception("create folder failed: code=${response.code()}"))
            }
        } else {
            // This branch runs only when body() returned non-null in the check above.
            val dto = response.body()!!
            dao.upsert(dto.toEntity())
            logger.i(
                TAG,
                "event=folder_create_ok id=${dto.id} name=${dto.name.take(32)} types=${dto.includeTypes.size} chats=${dto.includeChatIds.size}",
            )
            // The server object is returned directly, not re-read from the table, so it keeps
            // fields that toModel would drop.
            CreateChatFolderResult.Success(dto)
        }
    }.getOrElse { t ->
        logger.w(TAG, "event=folder_create_failed err_type=${t::class.java.simpleName} message=${t.message}")
        // Exceptions from the network call and from dao.upsert both end up here.
        CreateChatFolderResult.Error(t)
    }

    /** Обновить папку. При успехе — upsert в БД, возвращает обновлённый [ChatFolder]. */
    suspend fun updateFolder(folderId: String, request: UpdateChatFolderRequest): Result<ChatFolder> {
        return runCatching {
            val response = api.updateFolder(folderId, request)
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                logger.w(TAG, "event=folder_update_http_failed code=${response.code()} id=$folderId")
                // The non-local return skips onFailure, so an HTTP failure is logged once as
                // http_failed and not again as update_failed.
                return Result.failure(Exception("update folder failed: code=${response.code()}"))
            }
            dao.upsert(body.toEntity())
            logger.i(TAG, "event=folder_update_ok id=${body.id}")
            // Becomes the value of the Result.success that runCatching produces.
            body
        }.onFailure { t ->
            logger.w(TAG, "event=folder_update_failed id=$folderId err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    /**
     * Оптимистично применить новый порядок в БД, затем push на сервер.
     * При ошибке — делает [refresh] чтобы вернуть server-состояние
     * (юзер не должен видеть «выпавший» local порядок навсегда).
     */
    suspend fun reorderFolders(orderedIds: List<String>): Result<Unit> {
        // An empty list touches neither the table nor the server.
        if (orderedIds.isEmpty()) return Result.success(Unit)
        // Runs before and outside runCatching, so the local order changes at once, and an
        // exception thrown here reaches the caller instead of being turned into a Result.
        dao.applyOrder(orderedIds)
        return runCatching {
            val response = api.reorderFolders(ReorderChatFoldersRequest(orderedIds))
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                logger.w(TAG, "event=folder_reorder_http_failed code=${response.code()}")
                // refresh is called here explicitly because the early return below skips the
                // onFailure block.
                refresh()
                // Leaves reorderFolders directly, so onFailure does not run and does not call
                // refresh a second time.
                return Result.failure(Exception("reorder folders failed: code=${response.code()}"))
            }
            // Применяем полный snapshot из ответа сервера.
            dao.replaceAll(body.folders.map { it.toEntity() })
            // Logs how many ids were requested, not how many folders the server returned.
            logger.i(TAG, "event=folder_reorder_ok count=${orderedIds.size}")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_reorder_failed err_type=${t::class.java.simpleName} message=${t.message}")
            // Освежить порядок с сервера — пользователь увидит фактическое состояние.
            refresh()
        }
    }

    /** Удалить папку: запрос к API, при успехе — удалить из БД. */
    suspend fun deleteFolder(folderId: String): Result<Unit> {
        return runCatching {
            val response = api.deleteFolder(folderId)
            // Only the status is checked, so a success with no body, such as 204, still deletes
            // the local row.
            if (!response.isSuccessful) {
                logger.w(TAG, "event=folder_delete_http_failed code=${response.code()} id=$folderId")
                return Result.failure(Exception("delete folder failed: code=${response.code()}"))
            }
            // The local row is removed only after the server confirms the delete.
            dao.deleteById(folderId)
            logger.i(TAG, "event=folder_delete_ok id=$folderId")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_delete_failed id=$folderId err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    // MARK: - WS-обработчики

    /**
     * WS-событие об обновлении папки. Payload — плоский [ChatFolder] (без обёртки).
     */
    suspend fun onWsFolderUpdated(payload: JsonElement?) {
        // Null payloads are dropped before any parsing.
        if (payload == null) {
            logger.w(TAG, "event=folder_ws_update_skip reason=null_payload")
            return
        }
        runCatching {
            // If Gson yields null, for example for a JSON null element, the event is ignored
            // without a log line.
            val folder = gson.fromJson(payload, ChatFolder::class.java) ?: return@runCatching
            // An empty id is skipped so that no row is written with a blank key.
            if (folder.id.isEmpty()) {
                logger.w(TAG, "event=folder_ws_update_skip reason=empty_id")
                return@runCatching
            }
            dao.upsert(folder.toEntity())
            logger.i(TAG, "event=folder_ws_update_applied id=${folder.id} name=${folder.name.take(32)}")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_ws_update_parse_failed err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    /** WS-событие об удалении папки. Payload: `{ id }`. */
    suspend fun onWsFolderDeleted(payload: JsonElement?) {
        // Arrays and primitives are rejected here too and logged with the same null_payload
        // reason.
        if (payload == null || !payload.isJsonObject) {
            logger.w(TAG, "event=folder_ws_delete_skip reason=null_payload")
            return
        }
        runCatching {
            // A missing id and a JSON-null id both give null. A non-primitive id makes asString
            // throw, and the error is logged as delete_parse_failed.
            val id = payload.asJsonObject.get("id")?.takeIf { !it.isJsonNull }?.asString
            if (id.isNullOrEmpty()) {
                logger.w(TAG, "event=folder_ws_delete_skip reason=empty_id")
                return@runCatching
            }
            // Deleting an id that has no row has no effect on the Flow's contents.
            dao.deleteById(id)
            logger.i(TAG, "event=folder_ws_delete_applied id=$id")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_ws_delete_parse_failed err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    /**
     * WS-событие о смене порядка папок. Payload: [GetChatFoldersResponse] —
     * полный список папок, которым заменяется таблица.
     */
    suspend fun onWsFoldersReordered(payload: JsonElement?) {
        // Only an object can map to GetChatFoldersResponse, so anything else is dropped.
        if (payload == null || !payload.isJsonObject) {
            logger.w(TAG, "event=folder_ws_reorder_skip reason=null_payload")
            return
        }
        runCatching {
            val dto = gson.fromJson(payload, GetChatFoldersResponse::class.java)
            // A missing folders key leaves the table untouched, but an empty list still goes to
            // replaceAll.
            val folders = dto?.folders ?: run {
                logger.w(TAG, "event=folder_ws_reorder_skip reason=no_folders")
                return@runCatching
            }
            val entities = folders.map { it.toEntity() }
            dao.replaceAll(entities)
            logger.i(TAG, "event=folder_ws_reorder_applied count=${folders.size}")
        }.onFailure { t ->
            logger.w(TAG, "event=folder_ws_reorder_parse_failed err_type=${t::class.java.simpleName} message=${t.message}")
        }
    }

    // MARK: - Mapping Entity <-> Model

    private fun ChatFolderEntity.toModel(): ChatFolder = ChatFolder(
        id,
        "", // не хранится в БД
        name,
        emoji,
        orderIndex,
        runCatching { gson.fromJson<List<String>>(includeChatIdsJson, stringListType) }.getOrElse { emptyList() },
        runCatching { gson.fromJson<List<String>>(includeTypesJson, stringListType) }.getOrElse { emptyList() },
        null,
        null,
    )

    /**
     * Blank or empty emojis are stored as null. The two lists are written as JSON arrays, which
     * toModel decodes again and reads as empty if decoding fails.
     */
    private fun ChatFolder.toEntity(): ChatFolderEntity = ChatFolderEntity(
        id = id,
        name = name,
        emoji = emoji?.takeIf { it.isNotBlank() },
        orderIndex = orderIndex,
        includeChatIdsJson = gson.toJson(includeChatIds),
        includeTypesJson = gson.toJson(includeTypes),
        parseIsoMsOrZero(createdAt),
        parseIsoMsOrZero(updatedAt),
    )

    /**
     * Turns a timestamp string into epoch milliseconds, with 0 as the fallback value.
     */
    private fun parseIsoMsOrZero(raw: String?): Long {
        // Null and empty strings give 0 without trying to parse.
        if (raw.isNullOrEmpty()) return 0L
        return try {
            // OffsetDateTime.parse needs an explicit offset or Z, so a local date-time without an
            // offset fails and falls through to 0.
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            // Only parse errors are caught. Other exceptions propagate to the runCatching of
            // whichever caller is mapping.
            0L
        }
    }

    private companion object {
        /**
         * Tag attached to every log event from this class.
         */
        const val TAG = "ChatFolderRepo"
    }
}
