/*
 * Keeps the blocked-users settings screen state in one StateFlow, filled from ContactApi. On
 * creation it loads the blocked list and, in parallel, the contacts that feed the picker. Picker
 * methods take candidates from those contacts, leaving out anyone already blocked. Block and
 * unblock replace the blocked list with the one the server returns. Failures only raise flags, and
 * the UI clears the action flag through consumeActionError.
 */
package ru.selnenor.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.api.BlockUserRequest
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.platform.core.logging.LogCollector
import javax.inject.Inject

class BlockedUsersViewModel @Inject constructor(
    private val contactApi: ContactApi,
    private val log: LogCollector
) : ViewModel() {

    private val _uiState = MutableStateFlow(BlockedUsersUiState())
    val uiState: StateFlow<BlockedUsersUiState> = _uiState

    /**
     * Holds contacts whose state is "active". It stays empty until the fetch in init succeeds, so
     * the picker offers nothing before then or after a failed fetch.
     */
    private var allContacts: List<ContactSummary> = emptyList()

    init {
        load()
        // This runs alongside load() rather than after it, so the two requests may finish in
        // either order. A non-successful response leaves the cache unchanged and logs nothing.
        viewModelScope.launch {
            try {
                val resp = contactApi.getContacts()
                if (resp.isSuccessful) {
                    allContacts = (resp.body()?.contacts ?: emptyList())
                        .filter { it.state == "active" }
                }
            } catch (e: Exception) {
                log.w(TAG, "event=blocked_contacts_load_crash err=${e.message}")
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            try {
                val resp = contactApi.getBlockedUsers()
                if (resp.isSuccessful) {
                    // Every outcome clears isLoading, but only this branch resets loadFailed, so a
                    // later successful load() clears an earlier error.
                    _uiState.value = _uiState.value.copy(
                        blocked = resp.body()?.blocked ?: emptyList(),
                        isLoading = false, loadFailed = false
                    )
                    log.iNow(TAG, "event=blocked_list_loaded count=${resp.body()?.blocked?.size ?: 0}", "Y")
                } else {
                    log.w(TAG, "event=blocked_list_load_failed http=${resp.code()}")
                    _uiState.value = _uiState.value.copy(isLoading = false, loadFailed = true)
                }
            } catch (e: Exception) {
                log.w(TAG, "event=blocked_list_load_crash err=${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false, loadFailed = true)
            }
        }
    }

    fun openPicker() {
        // Candidates are checked against the current blocked list on each open, so a user blocked
        // since the last open is left out.
        val blockedIds = _uiState.value.blocked.map { it.userId }.toSet()
        _uiState.value = _uiState.value.copy(
            pickerOpen = true,
            pickerQuery = "",
            pickerResults = allContacts.filter { it.userId !in blockedIds }
        )
    }

    /**
     * Filters the picker candidates by name, @username or user id, case-insensitively. A blank
     * query shows every contact that is not blocked yet.
     */
    fun setPickerQuery(query: String) {
        val blockedIds = _uiState.value.blocked.map { it.userId }.toSet()
        // After trimming, only one leading @ is dropped: " @ann " becomes "ann", which matches a
        // display name like "Joanna". The raw query is what gets stored.
        val needle = query.trim().removePrefix("@")
        _uiState.value = _uiState.value.copy(pickerQuery = query, pickerIsSearching = true)
        val results = allContacts.filter { contact ->
            contact.userId !in blockedIds && (
                needle.isEmpty() ||
                    contact.displayName.contains(needle, ignoreCase = true) ||
                    contact.username.contains(needle, ignoreCase = true) ||
                    contact.userId.contains(needle, ignoreCase = true)
                )
        }
        // The filter runs synchronously, so pickerIsSearching is false again before this method
        // returns.
        _uiState.value = _uiState.value.copy(pickerResults = results, pickerIsSearching = false)
    }

    fun dismissPicker() {
        _uiState.value = _uiState.value.copy(pickerOpen = false, pickerQuery = "", pickerResults = emptyList())
    }

    fun pick(userId: String) {
        // The picker closes before the request starts, so it stays closed even if the block fails.
        dismissPicker()
        applyAction("block") { contactApi.blockUser(BlockUserRequest(userId)) }
    }

    fun unblock(userId: String) {
        applyAction("unblock") { contactApi.unblockUser(BlockUserRequest(userId)) }
    }

    private fun applyAction(action: String, call: suspend () -> retrofit2.Response<ru.selnenor.data.api.BlockedUsersResponse>) {
        viewModelScope.launch {
            try {
                val resp = call()
                if (resp.isSuccessful) {
                    // The returned list replaces the local one rather than being merged with it.
                    _uiState.value = _uiState.value.copy(
                        blocked = resp.body()?.blocked ?: emptyList(),
                        actionFailed = false
                    )
                    log.iNow(TAG, "event=blocked_action_ok action=$action count=${resp.body()?.blocked?.size ?: 0}", "Y")
                } else {
                    log.iNow(TAG, "event=blocked_action_failed action=$action http=${resp.code()}", "Y")
                    // The blocked list is left as it was, and the flag stays set until
                    // consumeActionError() is called.
                    _uiState.value = _uiState.value.copy(actionFailed = true)
                }
            } catch (e: Exception) {
                log.iNow(TAG, "event=blocked_action_failed action=$action err=${e.javaClass.simpleName}", "Y")
                _uiState.value = _uiState.value.copy(actionFailed = true)
            }
        }
    }

    fun consumeActionError() {
        _uiState.value = _uiState.value.copy(actionFailed = false)
    }

    companion object { private const val TAG = "BlockedUsersVM" }
}
