/*
 * Keeps the wallpaper screen's state in one StateFlow. A roomId from SavedStateHandle picks its
 * source: the chat row observed in Room, or the repository's global wallpaper flow. A third
 * collector mirrors the premium flag, which color and image actions check before calling the
 * repository. Each action launches one repository call and hands the result to handleResult, which
 * only raises the one-shot premiumRequired and errorMessageRes flags. Successful changes reach the
 * UI only when the observed flow emits, and the UI must call consumePremiumRequired and
 * consumeError once it has shown a flag.
 */
package ru.selnenor.ui.wallpaper

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.selnenor.R
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.media.cacheChatMediaFile
import ru.selnenor.chat.core.media.prepareChatMediaMetadata
import ru.selnenor.chat.core.model.SetWallpaperResult
import ru.selnenor.chat.core.model.UpdateWallpaperRequest
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.chat.core.premium.WallpaperRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * ViewModel экрана фона чата: пресеты, цвет и глобальная картинка.
 *
 * Гейтинг premium для цвета и картинки проверяется на клиенте;
 * репозиторий также может вернуть PremiumRequired.
 */
@HiltViewModel
class WallpaperViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val wallpaperRepository: WallpaperRepository,
    private val premiumRepository: PremiumRepository,
    private val chatDao: ChatDao,
    private val log: LogCollector,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** Пустой → глобальный фон, иначе roomId → override чата (из Room). */
    val roomId: String = savedStateHandle.get<String>("roomId") ?: ""

    /**
     * isNotBlank means a whitespace-only roomId such as " " also selects global mode, so no Room
     * query or room request is ever made with it.
     */
    val isPerChat: Boolean = roomId.isNotBlank()

    /**
     * The mode is fixed here once. Every other field starts at WallpaperUiState's defaults until
     * the collectors below emit.
     */
    private val _uiState = MutableStateFlow(WallpaperUiState(isPerChat = isPerChat))
    /**
     * Every write below is a read-copy-write of _uiState.value from coroutines in viewModelScope,
     * which run on the main dispatcher. Updates from the three collectors and from the actions
     * therefore do not interleave mid-copy.
     */
    val uiState: StateFlow<WallpaperUiState> = _uiState

    init {
        if (isPerChat) {
            viewModelScope.launch {
                // A null entity clears presetId and color, but hasImage is never set in this mode.
                // hasOverride is true if any of preset, color or image URL is non-blank. Unlike
                // color, a blank presetId is passed through as is.
                chatDao.observeById(roomId).collect { entity ->
                    _uiState.value = _uiState.value.copy(
                        selectedPresetId = entity?.wallpaperPresetId,
                        selectedColor = entity?.wallpaperColor?.takeIf { it.isNotBlank() },
                        hasOverride = !entity?.wallpaperPresetId.isNullOrBlank() ||
                            !entity?.wallpaperColor.isNullOrBlank() ||
                            !entity?.wallpaperImageUrl.isNullOrBlank(),
                    )
                }
            }
        } else {
            viewModelScope.launch {
                // In global mode hasOverride is always false; only presetId, color and hasImage
                // describe the state.
                wallpaperRepository.wallpaperFlow.collect { wp ->
                    _uiState.value = _uiState.value.copy(
                        selectedPresetId = wp.presetId?.takeIf { it.isNotBlank() },
                        selectedColor = wp.color?.takeIf { it.isNotBlank() },
                        hasImage = !wp.imageUrl.isNullOrBlank(),
                        hasOverride = false,
                    )
                }
            }
        }
        // Отслеживаем premium для гейтинга картинки/цвета фона.
        viewModelScope.launch {
            // Until the first emission, isPremium keeps its default, and selectColor and
            // setGlobalImage gate on that value.
            premiumRepository.subscriptionFlow.collect { sub ->
                if (_uiState.value.isPremium != sub.isPremium) {
                    _uiState.value = _uiState.value.copy(isPremium = sub.isPremium)
                }
            }
        }
    }

    /** Пресет фона; "default" сбрасывает фон. */
    fun selectPreset(presetId: String) {
        // This is logged before the branch, so a pick of "default" is recorded as well.
        log.iNow(TAG, "event=wallpaper_pick mode=${if (isPerChat) "room" else "global"} preset=$presetId")
        // "default" is never sent as a preset id. It becomes a clear of the room override or of
        // the global wallpaper, depending on the mode.
        if (presetId == "default") {
            clearOverride()
            return
        }
        viewModelScope.launch {
            val result = if (isPerChat) {
                // Only the preset is set and the color is passed as null. The chosen preset then
                // shows through the Room or repository flow, not through handleResult.
                wallpaperRepository.setRoomWallpaper(roomId, UpdateWallpaperRequest(presetId, null))
            } else {
                wallpaperRepository.setGlobalWallpaper(UpdateWallpaperRequest(presetId, null))
            }
            handleResult(result)
        }
    }

    /** Сплошной цвет (только premium). */
    fun selectColor(hex: String) {
        // This gate uses the cached flag. If the server still refuses, the repository's
        // PremiumRequired result raises the same flag via handleResult.
        if (!_uiState.value.isPremium) {
            log.iNow(TAG, "event=wallpaper_color_blocked_free mode=${if (isPerChat) "room" else "global"} color=$hex")
            _uiState.value = _uiState.value.copy(premiumRequired = true)
            return
        }
        log.iNow(TAG, "event=wallpaper_color_pick mode=${if (isPerChat) "room" else "global"} color=$hex")
        viewModelScope.launch {
            val result = if (isPerChat) {
                wallpaperRepository.setRoomWallpaper(roomId, UpdateWallpaperRequest(null, hex))
            } else {
                wallpaperRepository.setGlobalWallpaper(UpdateWallpaperRequest(null, hex))
            }
            handleResult(result)
        }
    }

    /** Загрузка собственной картинки (только глобальный фон, premium). */
    fun setGlobalImage(uri: Uri) {
        // Per-chat mode ignores the call silently: nothing is logged and no flag is raised.
        if (isPerChat) return
        if (!_uiState.value.isPremium) {
            log.iNow(TAG, "event=wallpaper_image_blocked_free")
            _uiState.value = _uiState.value.copy(premiumRequired = true)
            return
        }
        log.iNow(TAG, "event=wallpaper_image_pick")
        viewModelScope.launch {
            val result = try {
                val metadata = withContext(Dispatchers.IO) { prepareChatMediaMetadata(context, uri) }
                // A missing or non-image type falls back to JPEG. For example,
                // "application/octet-stream" becomes "image/jpeg", while "image/png" is kept.
                val mimeType = metadata.mimeType
                    ?.takeIf { it.startsWith("image/") }
                    ?: "image/jpeg"
                // The cached copy is what the repository uploads, and the finally block below
                // deletes it.
                val bytes = withContext(Dispatchers.IO) {
                    cacheChatMediaFile(
                        context,
                        uri,
                        metadata.displayName,
                        mimeType,
                    )
                }
                // The cached file is removed whether the upload returns, fails or throws.
                // NonCancellable lets the delete finish even if viewModelScope is cancelled
                // mid-upload.
                try {
                    wallpaperRepository.setGlobalWallpaperImage(bytes, mimeType)
                } finally {
                    withContext(NonCancellable + Dispatchers.IO) { bytes.delete() }
                }
            } catch (e: Throwable) {
                // Any failure while reading, caching or uploading becomes an Error result, so the
                // user sees the generic apply-error message.
                log.iNow(TAG, "event=wallpaper_image_read_failed err=${e.javaClass.simpleName}")
                SetWallpaperResult.Error(e)
            }
            handleResult(result)
        }
    }

    /**
     * The mode comes from isPerChat, not from the alias name. Both aliases share selectColor's
     * premium gate.
     */
    fun setGlobalColor(hex: String) = selectColor(hex)

    /** Цвет фона чата (override глобального). */
    fun setRoomColor(hex: String) = selectColor(hex)

    /** Сбросить фон: override чата или глобальный. */
    fun clearOverride() {
        // No premium check is made here, so clearing is open to free users in both modes.
        viewModelScope.launch {
            val result = if (isPerChat) {
                wallpaperRepository.clearRoomWallpaper(roomId)
            } else {
                wallpaperRepository.clearGlobalWallpaper()
            }
            handleResult(result)
        }
    }

    /**
     * Only failures touch state here. A second failure before consumeError leaves the same
     * resource id set, so the message is not queued twice.
     */
    private fun handleResult(result: SetWallpaperResult) {
        when (result) {
            is SetWallpaperResult.Success -> Unit // стейт обновится через flow
            is SetWallpaperResult.PremiumRequired ->
                _uiState.value = _uiState.value.copy(premiumRequired = true)
            is SetWallpaperResult.Error ->
                _uiState.value = _uiState.value.copy(errorMessageRes = R.string.wallpaper_apply_error)
        }
    }

    /** Показать paywall для картинки фона. */
    fun requestImagePremium() {
        // The flag is raised regardless of the current isPremium value. The same event name is
        // logged as in the blocked path of setGlobalImage.
        log.iNow(TAG, "event=wallpaper_image_blocked_free")
        _uiState.value = _uiState.value.copy(premiumRequired = true)
    }

    /**
     * StateFlow replays its latest value to new collectors. Without this reset, the paywall would
     * reappear after recomposition or a configuration change.
     */
    fun consumePremiumRequired() {
        _uiState.value = _uiState.value.copy(premiumRequired = false)
    }

    /**
     * Clears the error so it shows only once; a later failure sets it again.
     */
    fun consumeError() {
        _uiState.value = _uiState.value.copy(errorMessageRes = null)
    }

    private companion object {
        const val TAG = "WallpaperVM"
    }
}
