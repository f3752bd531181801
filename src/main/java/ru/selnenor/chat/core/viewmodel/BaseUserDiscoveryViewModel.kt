/*
 * Drives a user search box and the opening of private chats from its results, all exposed through
 * one StateFlow of UserDiscoveryUiState. Typing goes through onQueryChanged, which validates and
 * then launches a debounced runSearch, while search runs the stored query at once. Both share
 * searchJob, so each new search cancels the last one, and runSearch also drops results whose query
 * no longer matches the state. Opening a chat leaves a navigation target in the state that the
 * screen clears with consumeNavigate.
 */
package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.util.UserSearchError
import ru.selnenor.chat.core.util.UserSearchException
import ru.selnenor.chat.core.util.UserSearchFailure
import ru.selnenor.chat.core.util.normalizeUserSearchQuery
import ru.selnenor.chat.core.util.searchPublicUsers
import ru.selnenor.chat.core.util.shouldQueryUserSearch
import ru.selnenor.chat.core.util.validateUserSearchQuery

/**
 * Shared search-and-open-chat state for user discovery screens; logEventPrefix only changes log
 * event names, and onLog defaults to discarding logs.
 */
abstract class BaseUserDiscoveryViewModel(
    private val chatApi: ChatApi,
    private val chatRepository: ChatRepository,
    private val logEventPrefix: String = "user",
    private val onLog: (level: String, message: String, serverSync: Boolean) -> Unit = { _, _, _ -> },
) : ViewModel() {

    // Every log call goes through onLog; serverSync is false unless a caller passes it, and no
    // call here does.
    private fun log(level: String, message: String, serverSync: Boolean = false) {
        onLog(level, message, serverSync)
    }

    // Single source of UI state; every change replaces the whole value with a copy of whatever it
    // holds at that moment.
    private val _uiState = MutableStateFlow(UserDiscoveryUiState())
    val uiState: StateFlow<UserDiscoveryUiState> = _uiState

    // The one pending or running search, cancelled before any new search starts and by clear.
    private var searchJob: Job? = null

    fun onQueryChanged(input: String) {
        val query = normalizeUserSearchQuery(input)
        // Cancelling before validation means even an invalid query stops a pending search from
        // landing.
        searchJob?.cancel()
        val validationError = validateUserSearchQuery(query)
        // A search runs only when validation passes and shouldQueryUserSearch accepts the query;
        // otherwise results are emptied and isSearching is false, so no stale list stays on
        // screen.
        val shouldSearch = validationError == null && shouldQueryUserSearch(query)
        _uiState.value = _uiState.value.copy(
            query = query,
            isSearching = shouldSearch,
            results = if (shouldSearch) _uiState.value.results else emptyList(),
            error = null,
            notice = null,
            hasSearched = false,
            expanded = false,
        )
        if (!shouldSearch) return
        // Debounce typing before hitting the network
        searchJob = viewModelScope.launch {
            // Each keystroke restarts this 300 ms wait, so only a pause in typing reaches
            // runSearch.
            delay(SEARCH_DEBOUNCE_MS)
            runSearch(query)
        }
    }

    fun clear() {
        searchJob?.cancel()
        _uiState.value = UserDiscoveryUiState()
    }

    fun toggleGlobalExpanded() {
        _uiState.value = _uiState.value.copy(expanded = !_uiState.value.expanded)
    }

    fun consumeNavigate() {
        _uiState.value = _uiState.value.copy(navigateToRoomId = null, navigateToRoomTitle = null)
    }

    // Runs the stored query with no debounce; a validation failure shows InvalidQuery and clears
    // the results instead.
    fun search() {
        val raw = _uiState.value.query
        val validationError = validateUserSearchQuery(raw)
        if (validationError != null) {
            log("w", "event=${logEventPrefix}_search_validation_failed query=$raw reason=$validationError")
            _uiState.value = _uiState.value.copy(
                error = UserSearchError.InvalidQuery(validationError),
                results = emptyList(),
                hasSearched = false,
            )
            return
        }

        searchJob?.cancel()
        _uiState.value = _uiState.value.copy(
            isSearching = true,
            error = null,
            notice = null,
            hasSearched = false,
        )
        searchJob = viewModelScope.launch {
            runSearch(raw)
        }
    }

    // Shared by the debounced and explicit searches; results or failures are written only if the
    // state's query still equals rawQuery, so a slow response for an old query cannot overwrite a
    // newer one.
    private suspend fun runSearch(rawQuery: String) {
        log("iNow", "event=${logEventPrefix}_search_started query=$rawQuery build_marker=$SEARCH_BUILD_MARKER")
        try {
            val users = searchPublicUsers(chatApi, rawQuery)
            // Drop results for a query the user has already replaced
            if (_uiState.value.query != rawQuery) return
            log("iNow", "event=${logEventPrefix}_search_success query=$rawQuery results=${users.size}")
            _uiState.value = _uiState.value.copy(
                isSearching = false,
                error = null,
                results = users,
                hasSearched = true,
            )
        } catch (ce: CancellationException) {
            // Rethrown so a cancelled search ends quietly instead of being reported as a Failed
            // error by the generic catch below.
            throw ce
        } catch (e: Exception) {
            if (_uiState.value.query != rawQuery) return
            // Any exception that is not a UserSearchException, or one with no failure, is shown as
            // UserSearchFailure.Generic.
            val failure = (e as? UserSearchException)?.failure ?: UserSearchFailure.Generic
            log("e", "event=${logEventPrefix}_search_failed query=$rawQuery failure=$failure")
            _uiState.value = _uiState.value.copy(
                isSearching = false,
                error = UserSearchError.Failed(failure),
                results = emptyList(),
                hasSearched = true,
            )
        }
    }

    fun openChatWithUser(user: PublicUser) {
        // A non-null openingUserId marks a room request in flight; further taps are ignored until
        // it is cleared.
        if (_uiState.value.openingUserId != null) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                openingUserId = user.userId,
                notice = null,
                error = null,
            )
            log("iNow", "event=${logEventPrefix}_open_chat_start target_user_id=${user.userId} username=${user.username}")
            // On success the room becomes the navigation target; its title falls back from
            // displayName to username, then to null when both are empty, e.g. displayName "" and
            // username "ann" give "ann".
            chatRepository.getOrCreatePrivateRoom(user.userId).onSuccess { room ->
                _uiState.value = _uiState.value.copy(
                    openingUserId = null,
                    navigateToRoomId = room.id,
                    navigateToRoomTitle = user.displayName.ifEmpty { user.username }.ifEmpty { null },
                    notice = null,
                )
                log("iNow", "event=${logEventPrefix}_open_chat_success target_user_id=${user.userId} room_id=${room.id}")
            }.onFailure { error ->
                val current = _uiState.value
                // Positional copy: the arguments must stay in the same order as
                // UserDiscoveryUiState's constructor parameters, or values land in the wrong
                // fields.
                _uiState.value = current.copy(
                    current.query,
                    current.isSearching,
                    current.results,
                    null,
                    current.navigateToRoomId,
                    current.navigateToRoomTitle,
                    current.error,
                    UserDiscoveryNotice.OpenChatFailed(error.message),
                    true,
                )
                log("w", "event=${logEventPrefix}_open_chat_failed target_user_id=${user.userId} message=${error.message}")
            }
        }
    }

    /** Resets the search when the search overlay closes; same as [clear]. */
    fun clearSearch() = clear()

    /** Clears the navigation target once the screen has opened the room; same as [consumeNavigate]. */
    fun consumeNavigation() = consumeNavigate()

    /** Opens (or creates) the private chat with a tapped search result. */
    fun onOpenUser(user: PublicUser) = openChatWithUser(user)

    /** Runs the current query again right away, as after a failed search. */
    fun onRefresh() = search()

    companion object {
        const val GLOBAL_SEARCH_VISIBLE_CAP = 5
        // Delay between the last keystroke and the network call in onQueryChanged.
        private const val SEARCH_DEBOUNCE_MS = 300L
        private const val SEARCH_BUILD_MARKER = "2026-06-27-search-always-global-r1"
    }
}
