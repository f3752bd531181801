/*
 * Keeps the user's global chat wallpaper in a StateFlow and per-room wallpapers on the room rows
 * in ChatDao, and syncs both with the server through WallpaperApi. Global writes update the flow,
 * then replace it with the server's reply and save that reply to UserPrefDao under three keys;
 * failed calls put the earlier value back. hydrate reads those keys at start, refresh pulls the
 * value from the server, and onWsWallpaperChanged applies pushed changes. Room writes take a
 * snapshot of the three room columns, apply the new values, and write the snapshot back if the
 * call fails.
 */
package ru.selnenor.chat.core.premium

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.selnenor.chat.core.api.WallpaperApi
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.database.entity.UserPrefEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.SetWallpaperResult
import ru.selnenor.chat.core.model.UpdateWallpaperRequest
import ru.selnenor.chat.core.model.UserWallpaper

/**
 * Owns the GLOBAL wallpaper [StateFlow]. Per-room overrides are persisted on
 * the room row in [ChatDao]; `getWallpaperPresetId/Color/ImageUrl` read them.
 *
 * Every method here logs a structured tag.
 */
class WallpaperRepository(
    private val api: WallpaperApi,
    private val chatDao: ChatDao,
    private val userPrefDao: UserPrefDao,
    private val logger: ChatCoreLogger,
) {
    /**
     * Starts as NONE; hydrate only restores from disk while the flow still holds exactly this
     * value.
     */
    private val _wallpaperFlow = MutableStateFlow(UserWallpaper.NONE)
    val wallpaperFlow: StateFlow<UserWallpaper> = _wallpaperFlow.asStateFlow()

    /**
     * Plain read of the flow's value at the moment of the call, for callers that don't collect.
     */
    val current: UserWallpaper get() = _wallpaperFlow.value

    /** Cold-start hydrate of the GLOBAL wallpaper from [UserPrefDao]. */
    suspend fun hydrate() {
        // DAO errors are logged and swallowed, so a failed hydrate leaves the flow at whatever it
        // held.
        runCatching {
            // runCatching is inline, so this return leaves hydrate itself: with no stored preset
            // key nothing is restored and nothing is logged.
            val preset = userPrefDao.get("global_wallpaper_preset") ?: return
            val color = userPrefDao.get("global_wallpaper_color").orEmpty()
            val image = userPrefDao.get("global_wallpaper_image_url").orEmpty()
            val restored = UserWallpaper(presetId = preset, color = color, imageUrl = image)
            // compareAndSet writes only if the flow is still NONE. If refresh, a WebSocket event
            // or a set call stored a value while the DAO reads ran, the older disk value does not
            // overwrite it.
            if (_wallpaperFlow.compareAndSet(UserWallpaper.NONE, restored)) {
                logger.i(TAG, "event=wallpaper_hydrate_ok preset=$preset has_color=${color.isNotEmpty()} has_image=${image.isNotEmpty()}")
            }
        }.onFailure { e ->
            logger.w(TAG, "event=wallpaper_hydrate_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /**
     * Writes all three keys in one upsertAll. A failure is only logged, so the in-memory flow can
     * be ahead of what hydrate will restore later.
     */
    private suspend fun persistGlobal(w: UserWallpaper) {
        runCatching {
            userPrefDao.upsertAll(
                listOf(
                    UserPrefEntity("global_wallpaper_preset", w.presetId),
                    UserPrefEntity("global_wallpaper_color", w.color),
                    UserPrefEntity("global_wallpaper_image_url", w.imageUrl),
                ),
            )
        }.onFailure { e ->
            logger.w(TAG, "event=wallpaper_persist_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** Refresh the GLOBAL wallpaper from the server. */
    suspend fun refresh() {
        // Network and parsing errors are logged, and the flow and prefs keep their current values.
        try {
            val response = api.getGlobalWallpaper()
            val body = response.body()
            // A non-2xx code or an empty body leaves both the flow and the stored prefs untouched.
            if (!response.isSuccessful || body == null) {
                logger.w(TAG, "event=wallpaper_refresh_http_failed code=${response.code()}")
                return
            }
            // The flow is set before the disk write, so collectors see the server value without
            // waiting on persistence.
            _wallpaperFlow.value = body
            persistGlobal(body)
            logger.i(TAG, "event=wallpaper_refresh_ok preset=${body.presetId} has_color=${body.color.isNotEmpty()} has_image=${body.imageUrl.isNotEmpty()}")
        } catch (t: Throwable) {
            logger.w(TAG, "event=wallpaper_refresh_failed err=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    suspend fun setGlobalWallpaper(req: UpdateWallpaperRequest): SetWallpaperResult {
        // Optimistic update; rolled back to the previous value on any failure.
        val previous = _wallpaperFlow.value
        // The request carries only preset and color (null becomes ""), so the optimistic value
        // keeps the old image. Example: previous {a, "", x} with request preset "b", color null
        // gives {b, "", x}.
        _wallpaperFlow.value = UserWallpaper(
            presetId = req.presetId.orEmpty(),
            color = req.color.orEmpty(),
            imageUrl = previous.imageUrl,
        )
        return try {
            val response = api.setGlobalWallpaper(req)
            if (response.isSuccessful && response.body() != null) {
                // The server reply replaces the optimistic guess, so fields the server changes or
                // adds, such as imageUrl, come from the reply.
                val authoritative = response.body()!!
                _wallpaperFlow.value = authoritative
                persistGlobal(authoritative)
                logger.i(TAG, "event=wallpaper_set_global_ok preset=${authoritative.presetId}")
                SetWallpaperResult.Success(authoritative)
            } else if (response.code() == 402) {
                _wallpaperFlow.value = previous
                logger.i(TAG, "event=wallpaper_set_global_premium_required")
                SetWallpaperResult.PremiumRequired
            } else {
                _wallpaperFlow.value = previous
                logger.w(TAG, "event=wallpaper_set_global_http_failed code=${response.code()}")
                SetWallpaperResult.Error(Exception("HTTP ${response.code()}"))
            }
        } catch (t: Throwable) {
            _wallpaperFlow.value = previous
            logger.w(TAG, "event=wallpaper_set_global_failed err=${t.javaClass.simpleName} msg=${t.message}")
            SetWallpaperResult.Error(t)
        }
    }

    /** Upload a personal wallpaper image. */
    suspend fun setGlobalWallpaperImage(file: File, mimeType: String): SetWallpaperResult {
        // An upload shows no optimistic value. previous is still captured so that every failure
        // path writes it back.
        val previous = _wallpaperFlow.value
        return try {
            // If mimeType cannot be parsed, the media type is null and the part is sent without a
            // content type.
            val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
            // The multipart field is named "file" and carries the local file's name.
            val part = MultipartBody.Part.createFormData("file", file.name, body)
            val response = api.uploadWallpaperImage(part)
            if (response.isSuccessful && response.body() != null) {
                val authoritative = response.body()!!
                _wallpaperFlow.value = authoritative
                persistGlobal(authoritative)
                logger.i(TAG, "event=wallpaper_set_image_ok has_image=${authoritative.imageUrl.isNotEmpty()}")
                SetWallpaperResult.Success(authoritative)
            } else if (response.code() == 402) {
                _wallpaperFlow.value = previous
                logger.i(TAG, "event=wallpaper_set_image_premium_required")
                SetWallpaperResult.PremiumRequired
            } else {
                _wallpaperFlow.value = previous
                logger.w(TAG, "event=wallpaper_set_image_http_failed code=${response.code()}")
                SetWallpaperResult.Error(Exception("HTTP ${response.code()}"))
            }
        } catch (t: Throwable) {
            _wallpaperFlow.value = previous
            logger.w(TAG, "event=wallpaper_set_image_failed err=${t.javaClass.simpleName} msg=${t.message}")
            SetWallpaperResult.Error(t)
        }
    }

    suspend fun clearGlobalWallpaper(): SetWallpaperResult {
        val previous = _wallpaperFlow.value
        // The wallpaper is cleared optimistically before the server call.
        _wallpaperFlow.value = UserWallpaper.NONE
        return try {
            val response = api.clearGlobalWallpaper()
            // Unlike the set methods, there is no 402 branch here: any non-2xx code gives Error
            // and a rollback.
            if (response.isSuccessful) {
                // A successful reply with no body counts as NONE, and that value is persisted like
                // any other.
                _wallpaperFlow.value = response.body() ?: UserWallpaper.NONE
                persistGlobal(_wallpaperFlow.value)
                logger.i(TAG, "event=wallpaper_clear_global_ok")
                SetWallpaperResult.Success(_wallpaperFlow.value)
            } else {
                _wallpaperFlow.value = previous
                logger.w(TAG, "event=wallpaper_clear_global_http_failed code=${response.code()}")
                SetWallpaperResult.Error(Exception("HTTP ${response.code()}"))
            }
        } catch (t: Throwable) {
            _wallpaperFlow.value = previous
            logger.w(TAG, "event=wallpaper_clear_global_failed err=${t.javaClass.simpleName} msg=${t.message}")
            SetWallpaperResult.Error(t)
        }
    }

    suspend fun setRoomWallpaper(roomId: String, req: UpdateWallpaperRequest): SetWallpaperResult {
        // The previous room values are restored if the server call does not succeed.
        val prevPreset = chatDao.getWallpaperPresetId(roomId)
        val prevColor = chatDao.getWallpaperColor(roomId)
        val prevImage = chatDao.getWallpaperImageUrl(roomId)
        // Blank preset or color strings are stored as null, and the stored image is kept because
        // the request carries none. Example: preset "  " becomes null.
        chatDao.applyWallpaper(roomId, req.presetId?.takeIf { it.isNotBlank() }, req.color?.takeIf { it.isNotBlank() }, prevImage)
        return try {
            val response = api.setRoomWallpaper(roomId, req)
            // The body is read before the success check, so the same variable serves the null test
            // and the DAO write.
            val body = response.body()
            if (response.isSuccessful && body != null) {
                // The server reply's empty strings become null columns. Example: body color ""
                // stores null.
                chatDao.applyWallpaper(roomId, body.presetId.takeIf { it.isNotEmpty() }, body.color.takeIf { it.isNotEmpty() }, body.imageUrl.takeIf { it.isNotEmpty() })
                // Only the first 8 characters of the room id are logged; shorter ids are logged
                // whole.
                logger.i(TAG, "event=wallpaper_set_room_ok room_id=${roomId.take(8)} preset=${body.presetId}")
                SetWallpaperResult.Success(body)
            } else if (response.code() == 402) {
                chatDao.applyWallpaper(roomId, prevPreset, prevColor, prevImage)
                logger.i(TAG, "event=wallpaper_set_room_premium_required room_id=${roomId.take(8)}")
                SetWallpaperResult.PremiumRequired
            } else {
                chatDao.applyWallpaper(roomId, prevPreset, prevColor, prevImage)
                logger.w(TAG, "event=wallpaper_set_room_http_failed room_id=${roomId.take(8)} code=${response.code()}")
                SetWallpaperResult.Error(Exception("HTTP ${response.code()}"))
            }
        } catch (t: Throwable) {
            chatDao.applyWallpaper(roomId, prevPreset, prevColor, prevImage)
            logger.w(TAG, "event=wallpaper_set_room_failed room_id=${roomId.take(8)} err=${t.javaClass.simpleName} msg=${t.message}")
            SetWallpaperResult.Error(t)
        }
    }

    suspend fun clearRoomWallpaper(roomId: String): SetWallpaperResult {
        val prevPreset = chatDao.getWallpaperPresetId(roomId)
        val prevColor = chatDao.getWallpaperColor(roomId)
        val prevImage = chatDao.getWallpaperImageUrl(roomId)
        // All three columns are cleared before the call, so the room shows no override right away.
        chatDao.applyWallpaper(roomId, presetId = null, color = null, imageUrl = null)
        return try {
            val response = api.clearRoomWallpaper(roomId)
            // On success nothing more is written: the cleared row stands and the reply body is
            // only returned.
            if (response.isSuccessful) {
                logger.i(TAG, "event=wallpaper_clear_room_ok room_id=${roomId.take(8)}")
                SetWallpaperResult.Success(response.body() ?: UserWallpaper.NONE)
            } else {
                chatDao.applyWallpaper(roomId, prevPreset, prevColor, prevImage)
                logger.w(TAG, "event=wallpaper_clear_room_http_failed room_id=${roomId.take(8)} code=${response.code()}")
                SetWallpaperResult.Error(Exception("HTTP ${response.code()}"))
            }
        } catch (t: Throwable) {
            chatDao.applyWallpaper(roomId, prevPreset, prevColor, prevImage)
            logger.w(TAG, "event=wallpaper_clear_room_failed room_id=${roomId.take(8)} err=${t.javaClass.simpleName} msg=${t.message}")
            SetWallpaperResult.Error(t)
        }
    }

    /**
     * Apply a WS `wallpaper_changed` event. A malformed payload is skipped
     * (logged and ignored), never thrown.
     *
     * Expected payload:
     * ```
     * {
     *   "scope": "global" | "room",
     *   "room_id": "...",     // only when scope=room
     *   "preset_id": "...",
     *   "color": "...",
     *   "image_url": "..."
     * }
     * ```
     */
    suspend fun onWsWallpaperChanged(payload: JsonElement?) {
        // Null or non-object payloads end here with a warning and no state change.
        val obj = payload?.takeIf { it.isJsonObject }?.asJsonObject
        if (obj == null) {
            logger.w(TAG, "event=wallpaper_ws_skip reason=bad_payload")
            return
        }
        // stringField turns missing fields into "", so a global event without image_url clears the
        // stored image.
        val scope = obj.stringField("scope")
        val preset = obj.stringField("preset_id")
        val color = obj.stringField("color")
        val image = obj.stringField("image_url")

        when (scope) {
            "global" -> {
                // A global event replaces all three fields and persists them, just as a successful
                // refresh does.
                val restored = UserWallpaper(presetId = preset, color = color, imageUrl = image)
                _wallpaperFlow.value = restored
                persistGlobal(restored)
                logger.i(TAG, "event=wallpaper_ws_global_applied preset=$preset")
            }
            "room" -> {
                // room_id is read only for room scope; an empty id stops the event before any DAO
                // write.
                val roomId = obj.stringField("room_id")
                if (roomId.isEmpty()) {
                    logger.w(TAG, "event=wallpaper_ws_skip reason=empty_room_id")
                    return
                }
                // Empty strings map to null, the same rule setRoomWallpaper applies to the
                // server's reply.
                chatDao.applyWallpaper(
                    roomId = roomId,
                    presetId = preset.takeIf { it.isNotEmpty() },
                    color = color.takeIf { it.isNotEmpty() },
                    imageUrl = image.takeIf { it.isNotEmpty() },
                )
                logger.i(TAG, "event=wallpaper_ws_room_applied room_id=${roomId.take(8)} preset=$preset")
            }
            else -> logger.w(TAG, "event=wallpaper_ws_skip reason=unknown_scope scope=$scope")
        }
    }

    /** Reads a field as a string; missing, JSON null or non-string values give "". */
    private fun JsonObject.stringField(name: String): String {
        // A JSON null counts as a missing field.
        val el = get(name)?.takeIf { !it.isJsonNull } ?: return ""
        // asString throws for arrays and objects, which gives ""; numbers and booleans come back
        // as their text, e.g. 5 gives "5".
        return runCatching { el.asString }.getOrDefault("")
    }

    /** Resets the GLOBAL wallpaper to [UserWallpaper.NONE]. */
    fun reset() {
        // Only the in-memory flow is reset; stored prefs stay, so a later hydrate restores them
        // while the flow is NONE.
        _wallpaperFlow.value = UserWallpaper.NONE
        logger.i(TAG, "event=wallpaper_repository_reset")
    }

    private companion object {
        /**
         * Shared tag for every log line this repository writes.
         */
        const val TAG = "WallpaperRepo"
    }
}
