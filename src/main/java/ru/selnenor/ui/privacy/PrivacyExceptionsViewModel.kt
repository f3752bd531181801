/*
 * Backs the privacy exceptions screen for one category, keeping two per-user lists (always allow
 * and never allow) in a single state flow for the UI. Construction starts three coroutines:
 * loading the exceptions, loading the contacts, and following the premium status for the life of
 * the view model. Opening the picker needs premium and hides users who are already on either list.
 * Adding or removing an exception calls the server and replaces both lists with the server's
 * reply. Failures are logged and go into the state as an error value.
 */
package ru.selnenor.ui.privacy

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.api.PrivacyExceptionEntry
import ru.selnenor.data.api.SetPrivacyExceptionRequest
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.platform.core.logging.LogCollector

/** ViewModel экрана «Исключения» для одной категории. */
@HiltViewModel
class PrivacyExceptionsViewModel @Inject constructor(
    private val authApi: AuthApi,
    private val contactApi: ContactApi,
    private val premiumRepository: PremiumRepository,
    private val log: LogCollector,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    companion object { private const val TAG = "PrivacyExcVM" }

    /**
     * Falls back to the last_seen category when the saved state has no category argument.
     */
    private val category: String = savedStateHandle["category"] ?: "last_seen"

    private val _uiState = MutableStateFlow(PrivacyExceptionsUiState(category = category))
    val uiState: StateFlow<PrivacyExceptionsUiState> = _uiState

    /**
     * Holds only contacts whose state is active. It stays empty until loadContacts succeeds, so a
     * picker opened before then shows no one.
     */
    private var allContacts: List<ContactSummary> = emptyList()

    /**
     * The two loads run at the same time with no set order, so the contact list may arrive before
     * or after the exceptions.
     */
    init {
        loadExceptions()
        loadContacts()
        viewModelScope.launch {
            premiumRepository.subscriptionFlow.collect { st ->
                _uiState.value = _uiState.value.copy(isPremium = st.isPremium)
            }
        }
    }

    private fun loadExceptions() {
        viewModelScope.launch {
            try {
                val resp = authApi.getPrivacyExceptions(category)
                if (resp.isSuccessful) {
                    // A successful reply with no body is treated as no exceptions, which clears
                    // both lists.
                    val list = resp.body()?.exceptions ?: emptyList()
                    applyList(list)
                    _uiState.value = _uiState.value.copy(isLoading = false, error = null)
                } else {
                    log.w(TAG, "event=privacy_exc_load_failed cat=$category http=${resp.code()}")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false, error = PrivacyExceptionsError.LoadFailed(resp.code()),
                    )
                }
            } catch (e: Exception) {
                log.w(TAG, "event=privacy_exc_load_crash err=${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false, error = PrivacyExceptionsError.Network)
            }
        }
    }

    private fun loadContacts() {
        viewModelScope.launch {
            try {
                val resp = contactApi.getContacts()
                if (resp.isSuccessful) {
                    // A non-successful reply leaves the previous contact list in place and sets no
                    // error, so the screen does not report it.
                    allContacts = resp.body()?.contacts?.filter { it.state == "active" } ?: emptyList()
                }
            } catch (e: Exception) {
                log.w(TAG, "event=privacy_exc_contacts_crash err=${e.message}")
            }
        }
    }

    /**
     * Replaces both lists as a whole rather than merging. Entries whose kind is neither
     * always_allow nor never_allow are dropped.
     */
    private fun applyList(items: List<PrivacyExceptionEntry>) {
        _uiState.value = _uiState.value.copy(
            alwaysAllow = items.filter { it.kind == "always_allow" },
            neverAllow = items.filter { it.kind == "never_allow" },
        )
    }

    fun openPicker(kind: String) {
        // A user without premium gets the premium prompt flag instead of a picker, and the picker
        // state is left unchanged.
        if (!_uiState.value.isPremium) {
            log.iNow(TAG, "event=privacy_exc_blocked_free kind=$kind")
            _uiState.value = _uiState.value.copy(premiumRequired = true)
            return
        }
        // Фильтруем уже добавленных пользователей из picker'а (не дублировать).
        val excluded = (_uiState.value.alwaysAllow + _uiState.value.neverAllow)
            .map { it.targetUserId }.toSet()
        // For example, with A always allowed, B never allowed and contacts A, B and C, the picker
        // offers only C.
        val filtered = allContacts.filter { it.userId !in excluded }
        _uiState.value = _uiState.value.copy(pickerKind = kind, pickerContacts = filtered)
    }

    fun dismissPicker() {
        _uiState.value = _uiState.value.copy(pickerKind = null, pickerContacts = emptyList())
    }

    fun addException(targetUserId: String, kind: String) {
        // Closes the picker at once, before the request finishes, so a failed add shows only as an
        // error or a premium prompt.
        dismissPicker()
        viewModelScope.launch {
            try {
                val resp = authApi.setPrivacyException(SetPrivacyExceptionRequest(category, targetUserId, kind))
                when {
                    resp.isSuccessful -> {
                        applyList(resp.body()?.exceptions ?: emptyList())
                        log.iNow(TAG, "event=privacy_exc_added cat=$category kind=$kind", "Y")
                    }
                    // The server can still refuse with 402 after the local premium check passes.
                    // This case raises the premium prompt rather than setting an error.
                    resp.code() == 402 -> {
                        log.iNow(TAG, "event=privacy_exc_premium_required cat=$category", "Y")
                        _uiState.value = _uiState.value.copy(premiumRequired = true)
                    }
                    else -> {
                        log.w(TAG, "event=privacy_exc_add_failed http=${resp.code()}")
                        _uiState.value = _uiState.value.copy(error = PrivacyExceptionsError.AddFailed(resp.code()))
                    }
                }
            } catch (e: Exception) {
                log.w(TAG, "event=privacy_exc_add_crash err=${e.message}")
                _uiState.value = _uiState.value.copy(error = PrivacyExceptionsError.Network)
            }
        }
    }

    /**
     * Deletes by category and target user only, with no kind, so the entry is removed from
     * whichever list holds it.
     */
    fun removeException(targetUserId: String) {
        viewModelScope.launch {
            try {
                val resp = authApi.deletePrivacyException(category, targetUserId)
                if (resp.isSuccessful) {
                    applyList(resp.body()?.exceptions ?: emptyList())
                    log.iNow(TAG, "event=privacy_exc_removed cat=$category", "Y")
                } else {
                    log.w(TAG, "event=privacy_exc_remove_failed http=${resp.code()}")
                    _uiState.value = _uiState.value.copy(error = PrivacyExceptionsError.RemoveFailed(resp.code()))
                }
            } catch (e: Exception) {
                log.w(TAG, "event=privacy_exc_remove_crash err=${e.message}")
                _uiState.value = _uiState.value.copy(error = PrivacyExceptionsError.Network)
            }
        }
    }

    /**
     * Clears the one-shot premium prompt flag after the UI has reacted to it. It does nothing when
     * the flag is already false.
     */
    fun consumePremiumRequired() {
        if (_uiState.value.premiumRequired) {
            _uiState.value = _uiState.value.copy(premiumRequired = false)
        }
    }
}
