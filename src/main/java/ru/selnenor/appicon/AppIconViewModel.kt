package ru.selnenor.appicon

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * ViewModel пикера App Icon.
 *
 * Free-пользователь не может выбрать или применить Premium-иконку: вместо
 * вызова [AppIconManager.setIcon] выставляется [AppIconUiState.premiumRequired].
 */
internal class AppIconViewModel @Inject constructor(
    private val appIconManager: AppIconManager,
    private val premiumRepository: PremiumRepository,
    private val log: LogCollector,
) : ViewModel() {

    /**
     * Reads the applied icon synchronously at construction; selected starts equal to current, so
     * there is no pending change.
     */
    private val _uiState = MutableStateFlow(
        appIconManager.currentIconId().let { AppIconUiState(currentIconId = it, selectedIconId = it) },
    )
    val uiState: StateFlow<AppIconUiState> = _uiState

    init {
        // Обновляем статус Premium для free/premium гейтов.
        viewModelScope.launch {
            // Until the first emission isPremium stays false, so Premium icons are blocked.
            premiumRepository.subscriptionFlow.collect { status ->
                _uiState.value = _uiState.value.copy(isPremium = status.isPremium)
            }
        }
    }

    /**
     * Выбирает иконку для pending-превью. Смена не применяется до
     * [applySelection].
     * Premium-иконка, выбранная free-пользователем, выставляет [AppIconUiState.premiumRequired]
     * и пишет один `event=app_icon_blocked_free`.
     */
    fun selectIcon(option: AppIconOption) {
        val state = _uiState.value
        // Reselecting the current choice does nothing, including not raising premiumRequired
        // again.
        if (option.id == state.selectedIconId) return

        if (option.isPremium && !state.isPremium) {
            log.iNow(TAG, "event=app_icon_blocked_free icon=${option.id}")
            _uiState.value = state.copy(premiumRequired = true)
            return
        }

        _uiState.value = state.copy(selectedIconId = option.id)
    }

    /**
     * Применяет выбранный вариант через [AppIconManager.setIcon]. Если выбор
     * совпадает с текущей иконкой, ничего не делает.
     */
    fun applySelection() {
        val state = _uiState.value
        // An unknown selected id resolves to DEFAULT.
        val option = AppIconOptions.byId(state.selectedIconId)
        if (option.id == state.currentIconId) return
        // Checked again because Premium status may have changed since the icon was selected.
        if (option.isPremium && !state.isPremium) {
            log.iNow(TAG, "event=app_icon_blocked_free icon=${option.id}")
            _uiState.value = state.copy(premiumRequired = true)
            return
        }
        appIconManager.setIcon(option)
        // The copied snapshot keeps selectedIconId, so hasPendingChange becomes false.
        _uiState.value = state.copy(currentIconId = option.id)
    }

    /** Сбрасывает one-shot флаг [AppIconUiState.premiumRequired]. */
    fun consumePremiumRequired() {
        _uiState.value = _uiState.value.copy(premiumRequired = false)
    }

    private companion object { const val TAG = "AppIconVM" }
}
