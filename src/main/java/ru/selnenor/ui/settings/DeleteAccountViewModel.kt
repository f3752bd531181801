/*
 * Runs account deletion for the settings screen, which observes uiState. deleteAccount blocks
 * re-entry with the inProgress flag, calls the server on viewModelScope, and then either publishes
 * an error state or wipes local session data and clears the tokens. The screen calls consumeError
 * once it has shown the error.
 */
package ru.selnenor.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.session.UserSessionWiper
import ru.selnenor.platform.core.logging.LogCollector

class DeleteAccountViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val authApi: AuthApi,
    private val userSessionWiper: UserSessionWiper,
    private val log: LogCollector,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeleteAccountUiState())
    val uiState: StateFlow<DeleteAccountUiState> = _uiState

    fun deleteAccount() {
        // Repeat taps while a request is running are ignored, so only one delete call is in flight
        // at a time.
        if (_uiState.value.inProgress) return
        _uiState.value = DeleteAccountUiState(inProgress = true)
        log.iNow(TAG, "event=account_delete_start", "Y")
        viewModelScope.launch {
            // Both a non-successful HTTP response and a thrown exception become false, but only
            // the exception is logged, by class name.
            val ok = try {
                authApi.deleteAccount().isSuccessful
            } catch (e: Exception) {
                log.iNow(TAG, "event=account_delete_failed reason=${e.javaClass.simpleName}", "Y")
                false
            }
            if (!ok) {
                // inProgress goes back to false here, so the user can retry.
                _uiState.value = DeleteAccountUiState(inProgress = false, error = true)
                return@launch
            }
            log.iNow(TAG, "event=account_delete_success", "Y")
            // Server confirmed the deletion: wipe local session data, then drop the tokens.
            userSessionWiper.wipe(reason = "account_delete")
            TokenManager(appContext).clearTokens()
        }
    }

    fun consumeError() {
        // Only the error flag is cleared, and inProgress keeps its current value.
        _uiState.value = _uiState.value.copy(error = false)
    }

    companion object {
        private const val TAG = "DeleteAccountVM"
    }
}
