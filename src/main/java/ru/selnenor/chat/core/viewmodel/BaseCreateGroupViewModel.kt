/*
 * Drives a create-group screen: it gathers candidate participants from local sources, existing
 * private chats and user search, tracks the chosen participants and group name, then asks the
 * repository to create the room. All screen state lives in one MutableStateFlow of
 * CreateGroupUiState, and each change replaces it through copy. Subclasses supply
 * loadLocalParticipants and call loadParticipants, whose lists are then used to exclude those
 * users from search results. Only one search job runs at a time: a new query cancels the previous
 * one, and results arriving for an outdated query are dropped. createGroup checks the name and
 * selection before launching, and the created room stays in state until clearCreatedRoom is
 * called.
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
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.util.UserSearchError
import ru.selnenor.chat.core.util.UserSearchException
import ru.selnenor.chat.core.util.UserSearchFailure
import ru.selnenor.chat.core.util.normalizeUserSearchQuery
import ru.selnenor.chat.core.util.searchPublicUsers
import ru.selnenor.chat.core.util.shouldQueryUserSearch
import ru.selnenor.chat.core.util.validateUserSearchQuery

fun PublicUser.toCreateGroupParticipant(): CreateGroupParticipant =
    CreateGroupParticipant(
        userId = userId,
        title = displayName.ifBlank { "@$username" },
        subtitle = "@$username",
        role = role,
        source = CreateGroupParticipantSource.SEARCH,
    )

// ChatMember → CreateGroupParticipant для пула существующих участников чата.
// Без username в subtitle подставляется email, а имя — первые 8 символов userId.
internal fun ChatMember.toChatPoolParticipant(): CreateGroupParticipant {
    // A null or blank username yields a null handle; e.g. username " " and blank name with userId
    // "1234567890ab" give title "12345678".
    val handle = username?.takeIf { it.isNotBlank() }?.let { "@$it" }
    return CreateGroupParticipant(
        userId = userId,
        title = name.ifBlank { handle ?: userId.take(8) },
        subtitle = handle ?: email,
        role = userRole.takeIf { it.isNotBlank() },
        source = CreateGroupParticipantSource.CHAT,
    )
}

/**
 * With the default currentUserId the chat pool is always empty, and the default logSink discards
 * every log line.
 */
abstract class BaseCreateGroupViewModel(
    private val chatApi: ChatApi,
    private val chatRepository: ChatRepository,
    private val currentUserId: suspend () -> String? = { null },
    private val logSink: (level: String, message: String, serverSync: Boolean) -> Unit = { _, _, _ -> }
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateGroupUiState())
    val uiState: StateFlow<CreateGroupUiState> = _uiState

    // Holds either the pending debounced search or the running explicit search, so it can be
    // cancelled before the next one starts.
    private var searchJob: Job? = null

    protected abstract suspend fun loadLocalParticipants(): CreateGroupLocalParticipants

    protected fun loadParticipants() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null
            )
            val local = loadLocalParticipants()
            // These ids are passed to loadChatParticipants so a user already offered as family or
            // contact is not offered again as a chat partner.
            val localIds = (local.family + local.contacts).map { it.userId }.toSet()
            // Read before the state is copied, so a name typed meanwhile is kept.
            val chatParticipants = loadChatParticipants(localIds)
            _uiState.value = _uiState.value.copy(
                familyParticipants = local.family,
                contactParticipants = local.contacts,
                chatParticipants = chatParticipants,
                isLoading = false,
                error = local.loadError
            )
        }
    }

    // Returns an empty list when there is no non-blank current user id or when snapshotRooms
    // throws, so the chat pool never blocks the local lists from loading.
    private suspend fun loadChatParticipants(localIds: Set<String>): List<CreateGroupParticipant> {
        val me = currentUserId()
            ?.takeIf { it.isNotBlank() }
            ?: run {
                log("w", "event=chat_create_group_chats_pool_skipped reason=no_user_id", false)
                return emptyList()
            }
        val rooms = runCatching { chatRepository.snapshotRooms() }
            .onFailure { error ->
                log(
                    "w",
                    "event=chat_create_group_chats_pool_failed type=${error::class.java.simpleName} message=${error.message}",
                    false
                )
            }
            .getOrElse { return emptyList() }
        // Users already offered from family or contacts are skipped, and each chat partner is offered once.
        val seenIds = localIds.toMutableSet()
        // Keeps private rooms whose myAcceptState is "accepted" or null, takes the first member
        // who is neither the current user nor a bot, and seenIds.add returns false for repeats;
        // two private rooms with the same partner therefore produce one candidate.
        return rooms
            .filter { room ->
                room.type == "private" &&
                    (room.myAcceptState ?: "accepted") == "accepted"
            }
            .mapNotNull { room ->
                room.members.orEmpty()
                    .firstOrNull { member -> member.userId != me && !member.isBot }
                    ?.takeIf { member -> seenIds.add(member.userId) }
                    ?.toChatPoolParticipant()
            }
            .also { candidates ->
                log("iNow", "event=chat_create_group_chats_pool rooms=${rooms.size} candidates=${candidates.size}", true)
            }
    }

    fun setGroupName(name: String) {
        _uiState.value = _uiState.value.copy(groupName = name)
    }

    // Typing normalizes the query and cancels any pending search; previous results stay visible
    // only while the new query is searchable, otherwise they are cleared.
    fun setSearchQuery(input: String) {
        val normalized = normalizeUserSearchQuery(input)
        searchJob?.cancel()
        val shouldSearch = validateUserSearchQuery(normalized) == null && shouldQueryUserSearch(normalized)
        _uiState.value = _uiState.value.copy(
            searchQuery = normalized,
            searchParticipants = if (shouldSearch) _uiState.value.searchParticipants else emptyList(),
            isSearching = shouldSearch,
            hasSearched = false,
            searchError = null
        )
        if (!shouldSearch) return

        // Debounce: a search starts only after 300 ms without another call, because each call
        // cancels the previous job.
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            runSearch(normalized)
        }
    }

    // Explicit search runs immediately without debounce, using the query already stored in state.
    fun searchParticipants() {
        val query = _uiState.value.searchQuery
        val validationError = validateUserSearchQuery(query)
        if (validationError != null) {
            _uiState.value = _uiState.value.copy(
                searchParticipants = emptyList(),
                hasSearched = false,
                searchError = UserSearchError.InvalidQuery(validationError)
            )
            return
        }

        searchJob?.cancel()
        _uiState.value = _uiState.value.copy(
            isSearching = true,
            hasSearched = false,
            searchError = null
        )
        searchJob = viewModelScope.launch {
            runSearch(query)
        }
    }

    private suspend fun runSearch(query: String) {
        log("iNow", "event=chat_create_group_search_start query=$query", false)
        try {
            val users = searchPublicUsers(chatApi, query)
            // Drops results when the user has changed the query while the request was in flight,
            // so stale results never overwrite newer input.
            if (_uiState.value.searchQuery != query) return
            val excludedUserIds = _uiState.value.let { state ->
                (state.familyParticipants + state.contactParticipants + state.chatParticipants).mapTo(mutableSetOf()) { it.userId }
            }
            // Users already listed as family, contacts or chat partners are removed, and
            // duplicates from the response are collapsed by userId.
            val participants = users
                .filterNot { it.userId in excludedUserIds }
                .map { it.toCreateGroupParticipant() }
                .distinctBy { it.userId }

            _uiState.value = _uiState.value.copy(
                searchParticipants = participants,
                isSearching = false,
                hasSearched = true
            )
            log("iNow", "event=chat_create_group_search_success query=$query results=${participants.size}", false)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            if (_uiState.value.searchQuery != query) return
            // Any exception that is not a UserSearchException is reported as
            // UserSearchFailure.Generic.
            val failure = (error as? UserSearchException)?.failure ?: UserSearchFailure.Generic
            _uiState.value = _uiState.value.copy(
                searchParticipants = emptyList(),
                isSearching = false,
                hasSearched = true,
                searchError = UserSearchError.Failed(failure)
            )
            log(
                "w",
                "event=chat_create_group_search_failed query=$query type=${error::class.java.simpleName} failure=$failure",
                false
            )
        }
    }

    // Selection is matched by userId, so the same user offered from two sources toggles one entry
    // rather than being added twice.
    fun toggleSelection(participant: CreateGroupParticipant) {
        val selected = _uiState.value.selectedParticipants
        _uiState.value = _uiState.value.copy(
            selectedParticipants = if (selected.any { it.userId == participant.userId }) {
                selected.filterNot { it.userId == participant.userId }
            } else {
                selected + participant
            }
        )
    }

    fun createGroup() {
        val state = _uiState.value
        // The name is checked before participants, so with both missing only NameRequired is
        // shown.
        if (state.groupName.isBlank()) {
            _uiState.value = state.copy(error = CreateGroupError.NameRequired)
            return
        }
        if (state.selectedParticipants.isEmpty()) {
            _uiState.value = state.copy(error = CreateGroupError.ParticipantRequired)
            return
        }

        // The coroutine uses the state captured before launch, so edits made after the tap do not
        // change the request; the name is sent trimmed.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCreating = true, error = null)
            // Example: two CHAT and one SEARCH selections log chats_selected=2, search_selected=1,
            // and 0 for family and contacts.
            val sourceCounts = state.selectedParticipants.groupingBy { it.source }.eachCount()
            log(
                "iNow",
                "event=chat_create_group_start selected=${state.selectedParticipants.size} family_selected=${sourceCounts[CreateGroupParticipantSource.FAMILY] ?: 0} contacts_selected=${sourceCounts[CreateGroupParticipantSource.CONTACT] ?: 0} chats_selected=${sourceCounts[CreateGroupParticipantSource.CHAT] ?: 0} search_selected=${sourceCounts[CreateGroupParticipantSource.SEARCH] ?: 0}",
                true
            )
            chatRepository.createGroupRoom(
                state.groupName.trim(),
                state.selectedParticipants.map { it.userId }
            ).onSuccess { room ->
                log("iNow", "event=chat_create_group_success room_id=${room.id} members=${state.selectedParticipants.size}", true)
                _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    createdRoom = room
                )
            }.onFailure { error ->
                log(
                    "w",
                    "event=chat_create_group_failed type=${error::class.java.simpleName} message=${error.message}",
                    true
                )
                // The failure message is kept in CreateFailed for display, and isCreating is reset
                // on both outcomes.
                _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    error = CreateGroupError.CreateFailed(error.message)
                )
            }
        }
    }

    // Meant to be called once the UI has handled createdRoom, so the same room is not handled
    // again.
    fun clearCreatedRoom() {
        _uiState.value = _uiState.value.copy(createdRoom = null)
    }

    private fun log(level: String, message: String, serverSync: Boolean = false) {
        logSink(level, message, serverSync)
    }

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 300L
    }
}
