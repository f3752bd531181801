/*
 * Backs the chat detail screen for one room as a Hilt view model on top of the shared chat-detail
 * base class. It passes the base class the room id, title and open id from navigation arguments,
 * an access token read once at construction, and voice and video-note recorders and players whose
 * premium checks and token reads run only when they are called. Its init block starts coroutines
 * that copy premium status, stored translations, the room row, the global wallpaper, pending
 * scheduled messages and download progress into _uiState, then resolves the user id before
 * starting the room's loading work. The room override and the global wallpaper are held in two
 * fields, and the effective wallpaper is recomputed whenever either changes. The remaining members
 * are base-class hooks that supply the token, base URL and device id, log events and trigger Wi-Fi
 * video prefetch, plus screen actions such as translate-all, auto-delete, member search, location
 * sending and pinning a launcher shortcut.
 */
package ru.selnenor.ui.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.compose.ui.graphics.toArgb
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.net.URLDecoder
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import ru.selnenor.MainActivity
import ru.selnenor.call.ui.CallUiHost
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.MessageTranslationDao
import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.RoundVideoPlayer
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.TranslateBatchResult
import ru.selnenor.chat.core.model.UpdateWallpaperRequest
import ru.selnenor.chat.core.model.UserWallpaper
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.chat.core.premium.WallpaperRepository
import ru.selnenor.chat.core.reactions.ReactionRecentStore
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.util.searchPublicUsers
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.core.viewmodel.ActiveGroupCallInfo
import ru.selnenor.chat.core.viewmodel.BaseChatDetailViewModel
import ru.selnenor.chat.core.viewmodel.ChatDetailNotice
import ru.selnenor.chat.core.viewmodel.TranslateUpsell
import ru.selnenor.chat.core.viewmodel.toCreateGroupParticipant
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.TokenManager
import ru.selnenor.data.media.StreamingMediaDataSource
import ru.selnenor.data.media.videoMediaSourceFactory
import ru.selnenor.data.repository.BotRepository
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.data.repository.FamilyRepository
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.ui.settings.shouldSuppressAutoDownloadForPower
import ru.selnenor.ui.splash.SplashGate

/**
 * Missing room and open ids become empty strings, and a missing title becomes a default that is
 * URL-decoded as UTF-8 before the base class gets it. The first access token is read by blocking
 * the constructing thread until the token flow emits once. A failure there gives null instead of
 * aborting construction.
 */
@HiltViewModel
class ChatDetailViewModel @Inject constructor(
    chatRepository: ChatRepository,
    private val botRepository: BotRepository,
    private val familyRepository: FamilyRepository,
    private val contactRepository: ContactRepository,
    private val chatApi: ChatApi,
    private val tokenManager: TokenManager,
    messageWriter: MessageWriter,
    scrollPositionStore: ChatScrollPositionStore,
    chatPrefetchManager: ChatPrefetchManager,
    private val chatSyncManager: ChatSyncManager,
    mediaDownloadManager: MediaDownloadManager,
    private val mediaArchiver: MediaArchiver,
    mediaReceiptSender: MediaReceiptSender,
    private val premiumRepository: PremiumRepository,
    private val wallpaperRepository: WallpaperRepository,
    private val chatDao: ChatDao,
    private val messageTranslationDao: MessageTranslationDao,
    private val scheduledMessageRepository: ScheduledMessageRepository,
    chatOutbox: ChatOutbox,
    callUiHost: CallUiHost,
    val log: LogCollector,
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle
) : BaseChatDetailViewModel(
    chatRepository,
    savedStateHandle["roomId"] ?: "",
    URLDecoder.decode(savedStateHandle["chatTitle"] ?: "Чат", "UTF-8"),
    savedStateHandle["openId"] ?: "",
    scrollPositionStore,
    runCatching { runBlocking { tokenManager.accessToken.first() } }.getOrNull(),
    scheduledMessageRepository,
    messageWriter,
    context,
    mediaArchiver,
    VoiceRecorder(context, { premiumRepository.current.isPremium }),
    VoicePlayer(
        context,
        { context.videoMediaSourceFactory() },
        { runBlocking { tokenManager.accessToken.first() } },
    ),
    VideoNoteRecorder(context, { premiumRepository.current.isPremium }),
    RoundVideoPlayer(
        context,
        { context.videoMediaSourceFactory() },
        { runBlocking { tokenManager.accessToken.first() } },
    ),
    chatPrefetchManager,
    mediaDownloadManager,
    mediaReceiptSender,
    chatOutbox,
    { roomId ->
        callUiHost.fetchActiveGroupCall(roomId).takeIf { it.active }?.let {
            // Only a call whose active flag is set becomes info, with its id, type and participant
            // count. An inactive call gives null, and a missing id or type becomes an empty
            // string.
            ActiveGroupCallInfo(it.callId.orEmpty(), it.callType.orEmpty(), it.participantUserIds.size)
        }
    },
) {
    /** Откуда открыт чат (по умолчанию — из списка). */
    val openSource: String = savedStateHandle.get<String>("source") ?: "list"

    /** Переопределение фона для комнаты: presetId, color, imageUrl. */
    private var roomWallpaperOverride: Triple<String?, String?, String?> = Triple(null, null, null)

    /** Глобальный фон чата. */
    private var globalWallpaper: UserWallpaper = UserWallpaper.NONE

    // The room override wins as soon as any one of its three fields is non-blank, and then all
    // three override values are used as they are (a blank image URL counts as none), with nothing
    // taken from the global wallpaper.
    // For example, an override of (null, "#fff", null) yields no preset even when the global
    // wallpaper has one.
    fun recomputeEffectiveWallpaper() {
        val (overrideId, overrideColor, overrideUrlRaw) = roomWallpaperOverride
        // A field counts as present only when it is non-blank. So an override made only of blank
        // strings falls through to the global wallpaper.
        val hasOverride = !overrideId.isNullOrBlank() || !overrideColor.isNullOrBlank() || !overrideUrlRaw.isNullOrBlank()
        val presetId: String?
        val color: String?
        val imageUrl: String?
        if (hasOverride) {
            presetId = overrideId
            color = overrideColor
            // Only the global branch turns a blank preset or colour into null. In both branches a
            // relative image path is made absolute.
            imageUrl = overrideUrlRaw?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) }
        } else {
            presetId = globalWallpaper.presetId?.takeIf { it.isNotBlank() }
            color = globalWallpaper.color?.takeIf { it.isNotBlank() }
            imageUrl = globalWallpaper.imageUrl?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) }
        }
        val state = _uiState.value
        // Nothing is written when all three values already match. This happens when both the
        // room-row observer and the wallpaper flow arrive at the same result.
        if (state.wallpaperPresetId == presetId
            && state.wallpaperColor == color
            && state.wallpaperImageUrl == imageUrl
        ) return
        _uiState.value = state.copy(
            wallpaperPresetId = presetId,
            wallpaperColor = color,
            wallpaperImageUrl = imageUrl,
        )
    }

    /** Установить фон **текущего** чата (override только комнаты). */
    fun setRoomWallpaper(presetId: String) {
        // The room id is read when the coroutine runs. The repository result is not inspected
        // here, and roomWallpaperOverride follows the room's row.
        viewModelScope.launch {
            val rid = _uiState.value.roomId
            wallpaperRepository.setRoomWallpaper(rid, UpdateWallpaperRequest(presetId, null))
        }
    }

    /** Сбросить фон текущего чата на глобальный (снять override). */
    fun clearRoomWallpaper() {
        viewModelScope.launch {
            // No local field is reset here. The effective wallpaper changes only when
            // roomWallpaperOverride is rewritten, by the room-row observer in init or by
            // refreshChatRoomData.
            val rid = _uiState.value.roomId
            wallpaperRepository.clearRoomWallpaper(rid)
        }
    }

    /** Момент первой отрисовки загруженной ленты. */
    @Volatile private var tWarmPaintMs: Long = -1L

    /** Момент завершения первого REST-запроса. */
    @Volatile private var tFirstRestDoneMs: Long = -1L

    /** Момент первого snap-to-top. */
    @Volatile private var tFirstSnapMs: Long = -1L

    /** Момент, когда скролл ленты стабилизировался. */
    @Volatile private var tScrollStabilizedMs: Long = -1L

    /** Время последнего движения ленты (auto-scroll/scroll-N-to-top/snap-to-top). */
    @Volatile private var lastScrollMovementMs: Long = -1L

    /** Вызывается экраном при первом snap-to-top. */
    fun reportFirstSnap(ms: Long) {
        // Each value is stored as given and read only by the timeline line written in onCleared. A
        // value the screen never reports stays -1 there.
        tFirstSnapMs = ms
    }

    /** Вызывается экраном, когда скролл стабилизировался. */
    fun reportScrollStabilized(ms: Long) {
        tScrollStabilizedMs = ms
    }

    fun reportLastScrollMovement(ms: Long) {
        // Every call overwrites the value, so the timeline shows the latest movement, not the
        // first.
        lastScrollMovementMs = ms
    }

    // Suspends until the token flow emits once. A null token becomes an empty string.
    override suspend fun getAccessToken(): String = tokenManager.accessToken.first() ?: ""

    // Only logs the refresh. The new token is not stored here.
    override suspend fun onNewToken(token: String) {
        log.i(TAG, "event=token_refreshed")
    }

    // The literal address is the fallback handed to BackendUrlSetting.resolve. toAbsoluteUrl
    // builds every media URL from this result.
    override fun getBaseUrl(): String = BackendUrlSetting.resolve("https://api.chat-service.example/")

    // Any exception while reading or creating the push device id gives an empty string instead of
    // reaching the base class.
    override suspend fun getDeviceId(): String = try {
        tokenManager.getOrCreatePushDeviceId()
    } catch (e: Exception) {
        ""
    }

    // Ключевые события из списка помечаются флагом "Y", остальные — "N".
    override fun logBase(level: String, message: String) {
        // The match is by prefix, so every message that starts with one of these stems counts as
        // key, for example anything beginning with event=outbox_.
        val keyMessage = message.startsWith("event=warm_") ||
            message.startsWith("event=chat_open_init") ||
            message.startsWith("event=chat_first_frame") ||
            message.startsWith("event=schedule_") ||
            message.startsWith("event=room_allowed_reactions") ||
            message.startsWith("event=chat_voice_") ||
            message.startsWith("event=video_note_") ||
            message.startsWith("event=round_video_") ||
            message.startsWith("event=chat_send_start") ||
            message.startsWith("event=chat_send_mentions") ||
            message.startsWith("event=chat_ws_voice_msg_arrived") ||
            message.startsWith("event=open_private_chat_") ||
            message.startsWith("event=navigate_to_private_chat") ||
            message.startsWith("event=ensure_inline_preview_") ||
            message.startsWith("event=chat_media_download_") ||
            message.startsWith("event=chat_media_disk_rehydrate") ||
            message.startsWith("event=media_local_archive_probe") ||
            message.startsWith("event=chat_media_viewer_open") ||
            message.startsWith("event=chat_attachment_open_start") ||
            message.startsWith("event=outbox_") ||
            message.startsWith("event=failed_msg_") ||
            message.startsWith("event=group_call_banner_") ||
            message.startsWith("event=catchup_reanchor") ||
            message.startsWith("event=unread_anchor_frozen") ||
            message.startsWith("event=chat_visible_window_grow")
        // Error lines carry no key flag. Any level other than "w" or "e" goes to iNow.
        when (level) {
            "w" -> log.w(TAG, message, if (keyMessage) "Y" else "N")
            "e" -> log.e(TAG, message)
            else -> log.iNow(TAG, message, if (keyMessage) "Y" else "N")
        }
    }

    // Image previews are ensured for every socket message, new or not. A video prefetch starts
    // only when isNewMessage is true.
    override fun onWsMessageMedia(msg: Message, isNewMessage: Boolean) {
        val mediaKind = resolveRenderableMediaKind(msg)
        if (mediaKind == ChatMediaKind.Image) {
            ensureInlineMediaPreviewInternal(msg, "ws_message")
        }
        if (mediaKind == ChatMediaKind.Video && isNewMessage) {
            maybeAutoPrefetchSingleVideoOnWifi(msg)
        }
    }

    // Called by the base class after the initial load. The prefetch reads whatever messages are in
    // state at that moment.
    override fun onInitialMessagesLoaded() {
        maybeAutoPrefetchVideosOnWifi()
    }
    // Read from the repository's current value on every call, not from the isPremium copy in
    // state.
    override fun isPremiumForMediaLimits(): Boolean = premiumRepository.current.isPremium

    // Marks the splash gate for this screen first, then keeps the elapsed time for the timeline
    // line in onCleared.
    override fun onFirstRestComplete(elapsedMsAtDone: Long) {
        SplashGate.mark(SplashGate.Source.ChatDetail)
        tFirstRestDoneMs = elapsedMsAtDone
    }

    override fun recordRecentReaction(emoji: String): List<String> {
        // Порядок quick-row меняется сразу, локально.
        val order = ReactionRecentStore.record(context, _uiState.value.currentUserId, emoji)
        log.iNow(
            TAG,
            "event=reaction_recent_reordered emoji=$emoji count=${order.size}",
            "Y",
        )
        return order
    }

    // For non-premium users this only raises the translate upsell, and the toggle stays as it was.
    // Turning the toggle off keeps the translations already shown. Turning it on persists the flag
    // per room and starts a batch.
    fun toggleTranslateAll(targetLang: String = "ru") {
        // The flip and the persisted flag are both based on this snapshot taken at entry.
        val before = _uiState.value
        if (!before.isPremium) {
            log.i(TAG, "event=translate_all_premium_required")
            _uiState.value = before.copy(translateUpsell = TranslateUpsell(reason = "translate_all", requiredPlan = ""))
            return
        }
        val next = !before.translateAllActive
        _uiState.value = before.copy(translateAllActive = next)
        // An empty room id is skipped inside setChatTranslateAllEnabled, so the toggle then lasts
        // only as long as this view model.
        setChatTranslateAllEnabled(context, before.roomId.orEmpty(), next)
        log.iNow(
            TAG,
            "event=translate_all_toggled active=$next room_id=${before.roomId.orEmpty().take(8)}",
            "Y",
        )
        if (!next) return
        // The batch reads state again, so the translateAllActive just written lets it pass its own
        // guard.
        runBatchTranslateForActiveToggle(targetLang)
    }

    /**
     * Отправляет в пакетный перевод до 50 чужих сообщений с текстом,
     * которых ещё нет в translationsByMessageId.
     */
    private fun runBatchTranslateForActiveToggle(targetLang: String) {
        // Without a repository, nothing is sent and nothing is logged.
        val repository = chatRepository ?: return
        val state = _uiState.value
        // Checked again here because the init path reaches this method after waiting only for
        // premium and messages, and the toggle may have been switched off by then.
        if (!state.translateAllActive || !state.isPremium) return
        val myId = state.currentUserId
        val already = state.translationsByMessageId.keys
        // Messages are scanned in state order, and the first 50 are taken that have an id, came
        // from someone else, have non-blank content and have no translation yet. For example, with
        // 70 such messages, 50 are sent and the other 20 are picked up only by a later call.
        val candidates = state.messages.asSequence()
            .filter { it.id.isNotEmpty() }
            .filter { it.senderId != myId }
            .filter { !it.content.isNullOrBlank() }
            .filter { it.id !in already }
            .map { it.id }
            .take(50)
            .toList()
        if (candidates.isEmpty()) {
            log.i(TAG, "event=translate_all_no_candidates room_id=${state.roomId.orEmpty().take(8)}")
            return
        }
        viewModelScope.launch {
            log.iNow(TAG, "event=translate_all_batch_start count=${candidates.size}", "Y")
            when (val result = repository.translateBatchMessages(candidates, targetLang)) {
                is TranslateBatchResult.Success -> {
                    // The map is copied as it stands after the request, not from the snapshot
                    // taken before it. Entries that arrived meanwhile are kept, and only returned
                    // ids are overwritten.
                    val mutated = _uiState.value.translationsByMessageId.toMutableMap()
                    var ok = 0
                    for (item in result.items) {
                        // An item with an error string or blank text is skipped, so succeeded can
                        // be lower than requested. For example, 50 requested with 3 errors logs
                        // succeeded=47.
                        if (item.error.isEmpty() && !item.text.isNullOrBlank()) {
                            mutated[item.messageId] = item.text
                            ok++
                        }
                    }
                    // The stored-translation observer in init replaces the whole map on every
                    // emission. Entries added here last until that observer next emits, unless the
                    // same rows are in the table.
                    _uiState.value = _uiState.value.copy(translationsByMessageId = mutated)
                    log.iNow(TAG, "event=translate_all_batch_ok requested=${candidates.size} succeeded=$ok", "Y")
                }
                is TranslateBatchResult.PremiumRequired -> {
                    // A premium refusal from the server switches the toggle off both in state and
                    // in the stored per-room flag. It uses the room id captured before the
                    // request.
                    _uiState.value = _uiState.value.copy(
                        translateUpsell = TranslateUpsell(reason = "translate_all", requiredPlan = ""),
                        translateAllActive = false,
                    )
                    setChatTranslateAllEnabled(context, state.roomId.orEmpty(), false)
                    log.i(TAG, "event=translate_all_batch_premium_required")
                }
                is TranslateBatchResult.Error -> {
                    // After an error the toggle stays on and only a notice is shown.
                    log.w(TAG, "event=translate_all_batch_error message=${result.throwable.message}")
                    _uiState.value = _uiState.value.copy(
                        error = ChatDetailNotice.Raw(context.getString(ru.selnenor.R.string.chatdetail_err_translate_all)),
                    )
                }
            }
        }
    }

    /** Устанавливает таймер авто-удаления сообщений в комнате. */
    fun setAutoDeleteTimer(ttlSeconds: Int) {
        val rid = _uiState.value.roomId.orEmpty()
        // With no room id or no repository, the method returns silently without showing a notice.
        if (rid.isEmpty()) return
        val repo = chatRepository ?: return
        viewModelScope.launch {
            log.iNow(TAG, "event=auto_delete_set room_id=${rid.take(8)} ttl=$ttlSeconds", "Y")
            val result = repo.updateRoomAutoDelete(rid, ttlSeconds)
            // On success nothing is written here. autoDeleteTtlSeconds is set only by the room-row
            // observer in init.
            if (result.isFailure) {
                log.w(TAG, "event=auto_delete_set_failed room_id=${rid.take(8)} err=${result.exceptionOrNull()?.message}")
                _uiState.value = _uiState.value.copy(
                    error = ChatDetailNotice.Raw(context.getString(ru.selnenor.R.string.chatdetail_err_auto_delete)),
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    init {
        flushPendingDiagLog()

        viewModelScope.launch {
            // The translate gates read isPremium from state, which this collector keeps in line
            // with the subscription flow for the life of the view model.
            premiumRepository.subscriptionFlow.collect { sub ->
                _uiState.value = _uiState.value.copy(isPremium = sub.isPremium)
            }
        }

        // Observe room-level translations for current target language.
        viewModelScope.launch {
            // The target language is fixed to "ru", the same value used by the default of
            // toggleTranslateAll and by the init batch. Each emission replaces the map wholesale.
            messageTranslationDao.observeAllByTarget("ru").collect { rows ->
                _uiState.value = _uiState.value.copy(
                    translationsByMessageId = rows.associate { it.messageId to it.translation },
                )
            }
        }

        viewModelScope.launch {
            // A missing room entity counts as a ttl of 0. State is written only when the value
            // differs. The room's wallpaper follows the row, which the wallpaper screen writes.
            chatDao.observeById(roomId).collect { entity ->
                val ttl = entity?.autoDeleteSeconds ?: 0
                if (_uiState.value.autoDeleteTtlSeconds != ttl) {
                    _uiState.value = _uiState.value.copy(autoDeleteTtlSeconds = ttl)
                }
                // A null row leaves the previous override in place rather than clearing it.
                if (entity != null) {
                    roomWallpaperOverride = Triple(entity.wallpaperPresetId, entity.wallpaperColor, entity.wallpaperImageUrl)
                    recomputeEffectiveWallpaper()
                }
            }
        }

        // Глобальный фон приложения.
        viewModelScope.launch {
            // Each global change triggers a recompute, but the room override still wins while any
            // of its fields is non-blank.
            wallpaperRepository.wallpaperFlow.collect { w ->
                globalWallpaper = w
                recomputeEffectiveWallpaper()
            }
        }

        // Отложенные сообщения этой комнаты.
        viewModelScope.launch { scheduledMessageRepository.refreshForRoom(roomId) }
        // The refresh on the line above runs in its own coroutine, so this observer can emit
        // cached rows before the refresh finishes.
        viewModelScope.launch {
            scheduledMessageRepository.observeByRoom(roomId).collect { list ->
                _uiState.value = _uiState.value.copy(
                    // Sent rows stay in the cache with the server's status; the panel lists the pending ones.
                    scheduledMessages = list.filter { it.status == "pending" },
                )
            }
        }

        // A stored flag restores the toggle at once. The batch waits for the first state in which
        // the user is premium and messages exist, and the waiting coroutine ends with the scope if
        // that never happens.
        if (isChatTranslateAllEnabled(context, roomId)) {
            _uiState.value = _uiState.value.copy(translateAllActive = true)
            viewModelScope.launch {
                uiState
                    .first { state -> state.isPremium && state.messages.isNotEmpty() }
                runBatchTranslateForActiveToggle("ru")
            }
        }

        log.iNow(TAG, "event=chat_detail_vm_init $BUILD_DIAG_MARKER", "Y")

        // Зеркалим прогресс MediaDownloadManager в mediaDownloadProgress, опрос раз в 250 мс.
        viewModelScope.launch {
            // The previous poll's ids are kept so that one more pass runs after the last download
            // leaves the active set, which drops its entry. When both sets are empty, the loop
            // only sleeps.
            var prevActiveIds = emptySet<String>()
            while (true) {
                val active = mediaDownloadManager.activeOpIds.value
                if (active.isNotEmpty() || prevActiveIds.isNotEmpty()) {
                    val newProgress = mutableMapOf<String, Int>()
                    for (id in active) {
                        val op = mediaDownloadManager.get(id) ?: continue
                        // A finished or cancelled operation gets no new percent, even while it is
                        // still listed as active.
                        if (op.isComplete.get() || op.isCancelled.get()) continue
                        // Progress from 0 to 1 becomes a whole, clamped percent. For example,
                        // 0.376 gives 37.
                        val p = (op.progressFlow.value * 100f).toInt().coerceIn(0, 100)
                        newProgress[id] = p
                    }
                    val current = _uiState.value.mediaDownloadProgress
                    // An old entry survives only while its id is still active, and new values
                    // replace it. For example, current {a:40, b:90} with only a active at 55 gives
                    // {a:55}. If a were complete but still active, it would keep 40.
                    val merged = current.filterKeys { id ->
                        id in active || newProgress.containsKey(id)
                    } + newProgress
                    // State is written only when the map changed, so idle polls cause no updates.
                    if (merged != current) {
                        _uiState.value = _uiState.value.copy(mediaDownloadProgress = merged)
                    }
                    prevActiveIds = active
                }
                // The loop has no exit of its own and stops when viewModelScope is cancelled,
                // since delay then throws.
                delay(250)
            }
        }

        // The age is null when nothing was prefetched for the room, and the log line then shows
        // -1. Only opens that came from a push are flagged as key.
        val prefetchAge = chatPrefetchManager.prefetchAgeMs(roomId)
        log.iNow(
            TAG,
            "event=chat_open_init open_id=$openId room_id=${roomId.take(8)} source=$openSource " +
                "title=${_uiState.value.chatTitle} warm_messages=${_uiState.value.messages.size} " +
                "prefetch_was_ready=${chatPrefetchManager.wasPrefetched(roomId)} " +
                "prefetch_age_ms=${prefetchAge ?: -1L} elapsed_ms=${elapsedMs()}",
            if (openSource == "push") "Y" else "N",
        )

        // Waits for the first state that has messages, is no longer loading and has the warm
        // section done. That moment becomes tWarmPaintMs.
        viewModelScope.launch {
            try {
                _uiState
                    .filter { state ->
                        state.messages.isNotEmpty() && !state.isLoading && state.warmSectionDone
                    }
                    .first()
                tWarmPaintMs = elapsedMs()
                log.iNow(
                    TAG,
                    "event=chat_open_done open_id=$openId room_id=${roomId.take(8)} " +
                        "elapsed_ms=$tWarmPaintMs first_unread=${_uiState.value.firstUnreadMessageId?.take(8) ?: "null"} " +
                        "messages=${_uiState.value.messages.size}",
                )
            } catch (e: Exception) {
                log.w(TAG, "chat_open_done watcher CRASH: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // isLoading is raised only when a room id exists and no messages were already in state, so
        // an open with warm messages shows no loader.
        if (roomId.isNotEmpty() && _uiState.value.messages.isEmpty()) {
            _uiState.value = _uiState.value.copy(isLoading = true)
        }

        // Подписка на сообщения комнаты стартует сразу, до получения userId.
        subscribeToRoomMessages()

        // The outer try covers only the launch itself. Failures inside the work are caught by the
        // inner try.
        try {
            viewModelScope.launch {
                try {
                    // A missing user id becomes an empty string, and recent reactions are then
                    // read for that empty id.
                    val userId = tokenManager.getUserIdSync() ?: ""
                    _uiState.value = _uiState.value.copy(
                        currentUserId = userId,
                        recentReactions = ReactionRecentStore.getRecent(context, userId),
                    )
                    log.i(TAG, "event=chat_open_user_id_resolved open_id=$openId user_id=${userId} elapsed_ms=${elapsedMs()}")

                    // The steps run in this order: paths are rehydrated from disk, then messages,
                    // members and the socket start. Room data and the sync catch-up each get their
                    // own coroutine. With an empty room id, none of them run.
                    if (roomId.isNotEmpty()) {
                        rehydrateMediaPathsFromDisk()
                        log.i(TAG, "event=chat_open_tasks_launching open_id=$openId elapsed_ms=${elapsedMs()}")
                        loadMessages()
                        loadMembersForCallButtons()
                        connectWebSocket()
                        viewModelScope.launch { refreshChatRoomData() }
                        viewModelScope.launch { syncChatRoomState() }
                    } else {
                        log.w(TAG, "event=chat_open_skip open_id=$openId reason=empty_room_id")
                    }
                } catch (e: Exception) {
                    log.e(TAG, "init coroutine CRASH: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
                }
            }
        } catch (e: Exception) {
            log.e(TAG, "init CRASH: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
        }
    }

    /** Индекс первого видимого элемента из лога div_effect_done. */
    private var firstFrameVisibleIdx: Int = -1

    fun searchMemberCandidates() {
        val query = _uiState.value.memberSearchQuery.trim()
        // A trimmed query shorter than 2 characters clears the results and resets
        // memberHasSearched instead of searching.
        if (query.length < 2) {
            _uiState.value = _uiState.value.copy(
                memberSearchResults = emptyList(),
                memberHasSearched = false,
            )
            return
        }
        viewModelScope.launch {
            try {
                // The old error is cleared and the spinner raised before the request. Earlier
                // results stay visible until replaced.
                _uiState.value = _uiState.value.copy(
                    memberSearchError = null,
                    isSearchingMemberCandidates = true,
                )
                // Public users found for the query are mapped to group participants.
                val results = searchPublicUsers(chatApi, query)
                val participants = results.map { it.toCreateGroupParticipant() }
                _uiState.value = _uiState.value.copy(
                    memberSearchResults = participants,
                    isSearchingMemberCandidates = false,
                    memberHasSearched = true,
                )
                log.i(TAG, "event=member_search_success query=$query count=${participants.size}")
            } catch (e: Exception) {
                log.e(TAG, "event=member_search_failed query=$query error=${e.message}")
                _uiState.value = _uiState.value.copy(
                    memberSearchError = e.message,
                    isSearchingMemberCandidates = false,
                )
            }
        }
    }

    // The dialog flag is set before the lists are fetched, so the dialog first shows whatever
    // availableParticipants held before. A failed children or contacts request adds nothing,
    // because getOrNull turns it into an empty list. Children come before contacts.
    fun showAddMemberDialog() {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(showAddMember = true)
                val children = familyRepository.getChildren().getOrNull().orEmpty()
                val contacts = contactRepository.getContacts().getOrNull().orEmpty()
                val candidates = children.map(::mapChildParticipant) +
                    contacts.map(::mapContactParticipant)
                _uiState.value = _uiState.value.copy(availableParticipants = candidates)
                log.i(TAG, "event=add_member_dialog_shown room_id=${_uiState.value.roomId} count=${candidates.size}")
            } catch (e: Exception) {
                log.e(TAG, "event=add_member_dialog_failed error=${e.message}")
            }
        }
    }

    // Called once on open, after the user id is resolved.
    private fun loadMembersForCallButtons() {
        loadMembers()
    }

    private fun refreshMembers() {
        loadMembers()
    }

    // The event name is added to a fixed prefix. For example, "open" logs
    // event=chat_media_viewer_open, and these lines are always flagged as key.
    fun logMediaViewerEvent(messageId: String, event: String) {
        log.iNow(TAG, "event=chat_media_viewer_$event room_id=${_uiState.value.roomId} message_id=$messageId", "Y")
    }

    // The roomId argument is sent as given, not this view model's room, and the result is not
    // checked.
    fun sendCallbackQuery(botId: String, messageId: String, roomId: String, data: String) {
        viewModelScope.launch {
            chatRepository!!.sendCallbackQuery(botId, messageId, roomId, data)
        }
    }

    // This hook and the subscription hooks after it only log. Room ids are cut to eight
    // characters.
    override fun onSubscribeSkipped(reason: String) {
        log.iNow(TAG, "event=chat_subscribe_skipped open_id=$openId reason=$reason room_id=${roomId.take(8)}")
    }

    override fun onSubscribeStarted(roomId: String, limit: Int) {
        log.iNow(
            TAG,
            "event=chat_subscribe_started open_id=$openId room_id=${roomId.take(8)} limit=$limit elapsed_ms=${elapsedMs()}",
        )
    }

    override fun onFlowEmission(size: Int) {
        log.i(
            TAG,
            "event=chat_flow_emission open_id=$openId room_id=${roomId.take(8)} size=$size elapsed_ms=${elapsedMs()}",
        )
    }

    override fun onSubscribeCompleted() {
        log.iNow(TAG, "event=chat_subscribe_completed open_id=$openId room_id=${roomId.take(8)} elapsed_ms=${elapsedMs()}")
    }

    override fun onSubscribeFailed(t: Throwable) {
        log.e(
            TAG,
            "event=chat_subscribe_failed open_id=$openId room_id=${roomId.take(8)} " +
                "type=${t.javaClass.simpleName} message=${t.message}\n${t.stackTraceToString()}",
        )
    }

    override fun onFlowStatusChanges(count: Int) {
        log.iNow(TAG, "event=chat_flow_status_changes open_id=$openId count=$count")
    }

    // A hydrate merge logs only the added count and returns. Otherwise both counts are logged.
    override fun onFlowMerged(addedCount: Int, updatedCount: Int, hydrate: Boolean) {
        if (hydrate) {
            log.i(TAG, "event=chat_flow_hydrate open_id=$openId count=$addedCount elapsed_ms=${elapsedMs()}")
            return
        }
        log.i(
            TAG,
            "event=chat_flow_reconciled open_id=$openId added=$addedCount updated=$updatedCount elapsed_ms=${elapsedMs()}",
        )
    }

    override fun onUnreadAnchorSnapshot(lastReadAtOpen: String?) {
        log.iNow(
            TAG,
            "event=unread_anchor_snapshot open_id=$openId last_read_at_open=${lastReadAtOpen?.take(8) ?: "null"} " +
                "elapsed_ms=${elapsedMs()}",
        )
    }

    override fun onUnreadAnchorResolved(firstUnreadMessageId: String?, lastReadAtOpen: String?, firstEmissionSize: Int) {
        log.iNow(
            TAG,
            "event=unread_anchor_resolved open_id=$openId first_unread=${firstUnreadMessageId?.take(8) ?: "null"} " +
                "last_read_at_open=${lastReadAtOpen?.take(8) ?: "null"} first_emission_size=$firstEmissionSize " +
                "elapsed_ms=${elapsedMs()}",
        )
    }

    // Besides logging, this reads first_visible_idx out of a div_effect_done line. For example,
    // "event=div_effect_done first_visible_idx=12 x=1" gives 12. A missing or non-numeric value
    // keeps the previous index.
    fun logUnreadDivider(message: String) {
        if (message.startsWith("event=div_effect_done")) {
            firstFrameVisibleIdx = message.substringAfter("first_visible_idx=", "")
                .substringBefore(' ')
                .toIntOrNull() ?: firstFrameVisibleIdx
        }
        // Scroll and divider events are flagged as key by prefix, the same way as in logBase.
        val keyMessage = message.startsWith("event=auto_scroll_") ||
            message.startsWith("event=div_effect_") ||
            message.startsWith("event=scroll_n_to_top") ||
            message.startsWith("event=snap_to_top") ||
            message.startsWith("event=saved_pos_")
        log.iNow(TAG, message, if (keyMessage) "Y" else "N")
    }

    // Writes one timeline line with every reported moment before the base class clears. Moments
    // never reported show as -1.
    override fun onCleared() {
        log.iNow(
            TAG,
            "event=chat_open_timeline open_id=$openId room_id=${roomId.take(8)} " +
                "t_warm_paint_ms=$tWarmPaintMs t_first_snap_ms=$tFirstSnapMs t_first_rest_ms=$tFirstRestDoneMs " +
                "t_scroll_stable_ms=$tScrollStabilizedMs t_last_scroll_movement_ms=$lastScrollMovementMs " +
                "session_total_ms=${elapsedMs()} messages_at_close=${_uiState.value.messages.size} " +
                "first_unread=${_uiState.value.firstUnreadMessageId?.take(8) ?: "null"} " +
                "first_visible_idx=$firstFrameVisibleIdx",
        )
        super.onCleared()
    }

    private fun appendSyntheticGroupEventMessage(eventId: String, text: String, createdAt: String) {
        log.i(TAG, "event=synthetic_group_event event_id=$eventId text=$text created_at=$createdAt")
    }

    private fun refreshMessagesSilently(source: String) {
        loadMessages()
    }

    /** Авто-prefetch до 5 последних чужих видео на безлимитном Wi-Fi после первой загрузки. */
    private fun maybeAutoPrefetchVideosOnWifi() {
        // Any one of three gates stops the prefetch: the user setting, unmetered Wi-Fi, and the
        // power check.
        if (!isChatAutoDownloadVideosOnWifiEnabled(context)) return
        if (!isOnUnmeteredWifi(context)) return
        if (shouldSuppressAutoDownloadForPower(context)) return
        val state = _uiState.value
        // Only the last 20 messages are looked at. It keeps other people's videos that have a URL
        // and no cached file or preview yet, then takes the newest 5 of those. For example, 8
        // qualifying videos give the last 5.
        val candidates = state.messages
            .takeLast(20)
            .filter { msg ->
                msg.mediaType == "video" &&
                    !msg.mediaUrl.isNullOrBlank() &&
                    state.cachedMediaPaths[msg.id] == null &&
                    state.inlineImagePreviewPaths[msg.id] == null &&
                    msg.senderId != state.currentUserId
            }
            .takeLast(5)
        if (candidates.isEmpty()) return
        log.iNow(
            TAG,
            "event=chat_auto_prefetch_wifi room_id=${state.roomId} count=${candidates.size}",
        )
        candidates.forEach { msg ->
            val absUrl = msg.mediaUrl?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) } ?: return@forEach
            // A missing MIME type defaults to video/mp4. Without a download manager, each acquire
            // is skipped.
            mediaDownloadManager?.acquire(
                msg.id,
                absUrl,
                msg.mediaFileName,
                msg.mediaFileSize,
                msg.mediaMimeType ?: "video/mp4",
                "video",
            )
        }
    }

    /** Приводит относительный путь к абсолютному URL на базе getBaseUrl(). */
    private fun toAbsoluteUrl(url: String): String {
        // Anything starting with "http", https included, passes unchanged. Otherwise trailing
        // slashes are trimmed from the base URL and the path is appended, so a base ending in a
        // slash plus "/m/1" gives exactly one slash between them.
        if (url.startsWith("http")) return url
        return getBaseUrl().trimEnd('/') + url
    }

    /** Авто-prefetch видео из нового WS-сообщения на безлимитном Wi-Fi. */
    private fun maybeAutoPrefetchSingleVideoOnWifi(msg: Message) {
        if (!isChatAutoDownloadVideosOnWifiEnabled(context)) return
        if (!isOnUnmeteredWifi(context)) return
        if (shouldSuppressAutoDownloadForPower(context)) return
        // The same gates as the batch version, applied to one message, each returning early.
        if (msg.mediaType != "video") return
        val absUrl = msg.mediaUrl?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) } ?: return
        val state = _uiState.value
        if (msg.senderId == state.currentUserId) return
        if (state.cachedMediaPaths[msg.id] != null) return
        if (state.inlineImagePreviewPaths[msg.id] != null) return
        log.iNow(
            TAG,
            "event=chat_auto_prefetch_wifi_ws room_id=${state.roomId} message_id=${msg.id}",
        )
        mediaDownloadManager?.acquire(
            msg.id,
            absUrl,
            msg.mediaFileName,
            msg.mediaFileSize,
            msg.mediaMimeType ?: "video/mp4",
            "video",
        )
    }

    // The playback source is chosen in this order: a cached file that still exists, then a local
    // content URI from the download manager. Otherwise the download is started and a streaming URI
    // keyed by the same message id is returned. The result is null only when the message has no
    // URL.
    override fun resolveRoundPlaybackUri(message: Message): String? {
        _uiState.value.cachedMediaPaths[message.id]?.let { path ->
            if (File(path).exists()) return "file://$path"
        }
        mediaDownloadManager?.getLocalContentUri(message.id, "video")?.let { return it }
        val absUrl = message.mediaUrl?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) }
        if (absUrl != null) {
            mediaDownloadManager?.acquire(message.id, absUrl, message.mediaFileName,
                message.mediaFileSize, "video/mp4", "video")
            return StreamingMediaDataSource.uriForMessage(message.id).toString()
        }
        return null
    }

    // Runs in a coroutine. A failure to get the clipboard or set the clip is logged, not shown to
    // the user.
    fun copyMessageText(message: Message) {
        viewModelScope.launch {
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("message", message.content))
                log.i(TAG, "event=message_copied message_id=${message.id}")
            } catch (e: Exception) {
                log.e(TAG, "event=copy_message_error message=${e.message}")
            }
        }
    }

    /** Opens the attachment of [message], the same way a tap on its bubble does. */
    fun openMessageAttachment(message: Message) {
        openAttachment(message)
    }

    /** Sends [text] without a notification for the other members. */
    fun sendMessageSilently(text: String) {
        // The composer may not hold the text yet when the send-options sheet passes it in.
        if (text != _uiState.value.messageText) setMessageText(text)
        sendMessageSilent()
    }

    /** Sends a picked map point with its [snapshot]; the coordinates serve as the place title. */
    fun sendLocation(latitude: Double, longitude: Double, snapshot: File) {
        // Locale.ROOT keeps a dot as the decimal separator. For example, 55.7558 and 37.6173 give
        // "55.75580, 37.61730".
        val title = String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)
        log.iNow(TAG, "event=location_send room_id=${roomId.take(8)} snapshot_bytes=${snapshot.length()}", "Y")
        createLocation(latitude, longitude, title, snapshot)
    }

    /**
     * Asks the launcher to pin a shortcut that opens this chat. The icon is the title's first
     * letter on a gradient of the chat colours, [iconPx] square. Without launcher support an error
     * notice is shown instead. Returns whether the launcher accepted the request.
     */
    suspend fun pinChatShortcut(
        context: Context,
        roomId: String,
        title: String,
        iconPx: Int,
        colors: ChatUiColors,
    ): Boolean {
        // A blank room id returns false without showing a notice.
        if (roomId.isBlank()) return false
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            log.w(TAG, "event=create_shortcut_unsupported room_id=${roomId.take(8)}")
            _uiState.value = _uiState.value.copy(
                error = ChatDetailNotice.Raw(context.getString(ru.selnenor.R.string.chatdetail_shortcut_unsupported)),
            )
            return false
        }
        // A blank title falls back to the screen title string for the label and the icon letter.
        // The intent still carries the raw title.
        val label = title.trim().ifBlank { context.getString(ru.selnenor.R.string.screen_chat_title) }
        // The bitmap is drawn on the Default dispatcher, away from the caller's dispatcher.
        val icon = withContext(Dispatchers.Default) {
            letterIcon(label, iconPx, colors.primary.toArgb(), colors.accent.toArgb())
        }
        // The activity receives the room id, the raw title and the open source "shortcut" as
        // extras.
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("extra_chat_room_id", roomId)
            putExtra("extra_chat_room_name", title)
            putExtra("extra_open_source", "shortcut")
        }
        // The id depends only on the room, so pinning the same chat again updates one shortcut.
        val shortcut = ShortcutInfoCompat.Builder(context, "chat_$roomId")
            .setShortLabel(label.take(40))
            .setLongLabel(label.take(60))
            .setIcon(IconCompat.createWithAdaptiveBitmap(icon))
            .setIntent(intent)
            .build()
        // An exception from the launcher request is logged and counted as not accepted.
        val accepted = runCatching { ShortcutManagerCompat.requestPinShortcut(context, shortcut, null) }
            .onFailure { log.w(TAG, "event=create_shortcut_failed room_id=${roomId.take(8)} type=${it.javaClass.simpleName}") }
            .getOrDefault(false)
        log.iNow(TAG, "event=create_shortcut_requested room_id=${roomId.take(8)} accepted=$accepted", "Y")
        return accepted
    }

    /** A square bitmap with the first letter of [label] in white on a diagonal gradient. */
    private fun letterIcon(label: String, sizePx: Int, startColor: Int, endColor: Int): Bitmap {
        // Sizes below 48 pixels are raised to 48.
        val size = sizePx.coerceAtLeast(48)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs from the top-left corner to the bottom-right one and clamps beyond
            // them.
            shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), background)
        // Only the first character after trimming is drawn, upper-cased in the default locale. An
        // empty label leaves just the gradient.
        val letter = label.trim().take(1).uppercase(Locale.getDefault())
        // Adaptive icons crop to about the middle two thirds, so the letter stays inside it.
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The text height is 40% of the side.
            textSize = size * 0.4f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyph
        // vertically. For example, size 100 with ascent -40 and descent 10 gives a baseline of 50
        // + 15 = 65.
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, text)
        return bitmap
    }

    /** Reads the room's row for its own wallpaper, which then wins over the global one. */
    private suspend fun refreshChatRoomData() {
        // A failed read is logged and returns, and a missing row returns quietly. Both keep the
        // earlier override.
        val entity = runCatching { chatDao.getById(roomId) }
            .onFailure { log.w(TAG, "event=chat_room_data_refresh_failed room_id=${roomId.take(8)} message=${it.message}") }
            .getOrNull() ?: return
        roomWallpaperOverride = Triple(entity.wallpaperPresetId, entity.wallpaperColor, entity.wallpaperImageUrl)
        recomputeEffectiveWallpaper()
        // has_override is true when any field is non-null, even if blank. That differs from
        // hasOverride in recomputeEffectiveWallpaper, which also requires non-blank.
        log.i(TAG, "event=chat_room_data_refreshed room_id=${roomId.take(8)} has_override=${roomWallpaperOverride != Triple(null, null, null)}")
    }

    /** Asks the sync connection to catch up, so events missed while the chat was closed arrive. */
    private fun syncChatRoomState() {
        // "chat_open" is passed as the reason for the catch-up.
        chatSyncManager.kickCatchup("chat_open")
        log.i(TAG, "event=chat_room_sync_requested room_id=${roomId.take(8)}")
    }

    /** Whether videos are downloaded ahead on unmetered Wi-Fi; on until the user turns it off. */
    private fun isChatAutoDownloadVideosOnWifiEnabled(context: Context): Boolean =
        context.getSharedPreferences(CHAT_MEDIA_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_DOWNLOAD_VIDEOS_WIFI, true)

    /** True when the active network is Wi-Fi that is not metered. */
    private fun isOnUnmeteredWifi(context: Context): Boolean {
        // A missing connectivity service or no active network counts as not on unmetered Wi-Fi.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // Both the Wi-Fi transport and the not-metered capability are required, so a metered Wi-Fi
        // network fails.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Whether "translate all" is on for [roomId]; off for a room never switched. */
    private fun isChatTranslateAllEnabled(context: Context, roomId: String): Boolean =
        roomId.isNotEmpty() &&
            context.getSharedPreferences(CHAT_TRANSLATE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_TRANSLATE_ALL_PREFIX + roomId, false)

    // An empty room id is ignored. apply writes to disk asynchronously.
    private fun setChatTranslateAllEnabled(context: Context, roomId: String, enabled: Boolean) {
        if (roomId.isEmpty()) return
        context.getSharedPreferences(CHAT_TRANSLATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_TRANSLATE_ALL_PREFIX + roomId, enabled)
            .apply()
    }

    // Preference file names and keys. The translate key is the prefix followed by the room id, so
    // each room has its own boolean.
    companion object {
        private const val TAG = "ChatDetailVM"
        private const val CHAT_MEDIA_PREFS = "chat_media_prefs"
        private const val KEY_AUTO_DOWNLOAD_VIDEOS_WIFI = "auto_download_videos_wifi"
        private const val CHAT_TRANSLATE_PREFS = "chat_translate_prefs"
        private const val KEY_TRANSLATE_ALL_PREFIX = "translate_all_"

        // Маркер сборки в логе инициализации.
        private const val BUILD_DIAG_MARKER = "build_marker=2026-07-26-u18-dates-r1"
    }
}
