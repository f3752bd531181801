package ru.selnenor.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.premium.EmojiStatusRepository
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * ViewModel statusnogo emodzi: zerkalit tekushchii emodzi i premium-status,
 * stavit i snimaet status. Set dostupen tolko Premium; Free poluchaet paywall.
 *
 * null [EmojiStatusDuration.hours] = navsegda.
 */
@HiltViewModel
class EmojiStatusViewModel @Inject constructor(
    private val emojiStatusRepository: EmojiStatusRepository,
    private val premiumRepository: PremiumRepository,
    private val log: LogCollector,
) : ViewModel() {

    private val _uiState = MutableStateFlow(EmojiStatusUiState())
    val uiState: StateFlow<EmojiStatusUiState> = _uiState

    init {
        // Dva nezavisimykh kollektora: emodzi → current, podpiska → isPremium.
        viewModelScope.launch {
            // Each update copies the latest state, so only current changes and other fields are
            // kept.
            emojiStatusRepository.emojiStatusFlow.collect { emoji ->
                _uiState.value = _uiState.value.copy(current = emoji)
            }
        }
        viewModelScope.launch {
            // isPremium starts false, so setStatus shows the paywall until the first subscription
            // value arrives.
            premiumRepository.subscriptionFlow.collect { subscription ->
                _uiState.value = _uiState.value.copy(isPremium = subscription.isPremium)
            }
        }
    }

    /** Vybrat srok deistviya Premium-statusa; primenyaetsya k sleduyushchemu Set. */
    fun selectDuration(duration: EmojiStatusDuration) {
        // Only stored; no request is sent until setStatus.
        _uiState.value = _uiState.value.copy(duration = duration)
    }

    /**
     * Postavit emodzi statusa. Free — NE set, a premiumRequired (paywall).
     * Premium — set so srokom iz vybrannoi [EmojiStatusDuration].
     */
    fun setStatus(emoji: String) {
        val state = _uiState.value
        // Local gate only; applySet still handles a PremiumRequired answer from the server.
        if (!state.isPremium) {
            // Free — paywall, NE set; sam emodzi v loge ne pishem.
            log.iNow(TAG, "event=emoji_status_set_blocked_free")
            // Nothing is launched here, so isSaving stays unchanged.
            _uiState.value = state.copy(premiumRequired = true)
            return
        }
        // Srok iz vybrannoi [EmojiStatusDuration]; null hours = navsegda
        // (expires=null).
        val hours = state.duration.hours
        // Example: EIGHT_HOURS gives now plus 28,800 seconds, formatted as a UTC instant ending in
        // Z.
        val expiresAtIso = hours?.let {
            DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusSeconds(it * 3600))
        }
        applySet(emoji, expiresAtIso, action = "set")
    }

    /** Snyat statusnyi emodzi — tekhnicheski set pustogo. */
    fun clearStatus() = applySet("", expiresAtIso = null, action = "clear")

    /**
     * Used by both set and clear; clearStatus reaches here without the premium check.
     */
    private fun applySet(emoji: String, expiresAtIso: String?, action: String) {
        viewModelScope.launch {
            // Resets saveFailed so a stale error is not shown again while retrying.
            _uiState.value = _uiState.value.copy(isSaving = true, saveFailed = false)
            // Telemetriya: deistvie, emodzi i srok.
            log.iNow(TAG, "event=emoji_status_$action emoji=$emoji expires=${expiresAtIso ?: "never"}")
            // setEmojiStatus vozvrashchaet tipizirovannyi SetResult.
            when (emojiStatusRepository.setEmojiStatus(emoji, expiresAtIso)) {
                is EmojiStatusRepository.SetResult.Success -> {
                    // current is not written here; it changes only through emojiStatusFlow.
                    _uiState.value = _uiState.value.copy(isSaving = false)
                }
                is EmojiStatusRepository.SetResult.PremiumRequired -> {
                    // Server potreboval Premium → paywall.
                    _uiState.value = _uiState.value.copy(isSaving = false, premiumRequired = true)
                }
                is EmojiStatusRepository.SetResult.Error -> {
                    // Oshibka sokhraneniya (zdes' NE premium) — signal pokazat oshibku.
                    _uiState.value = _uiState.value.copy(isSaving = false, saveFailed = true)
                }
            }
        }
    }

    /** Paywall pokazan — sbrosit flag, chtoby ne pokazyvat povtorno. */
    fun consumePremiumRequired() {
        _uiState.value = _uiState.value.copy(premiumRequired = false)
    }

    /** Oshibka pokazana — sbrosit flag, chtoby ne pokazyvat povtorno. */
    fun consumeError() {
        _uiState.value = _uiState.value.copy(saveFailed = false)
    }

    private companion object {
        const val TAG = "EmojiStatusVM"
    }
}
