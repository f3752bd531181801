/*
 * Immutable state for a group-creation form: name, search query and results, per-source
 * participant lists, selection, progress flags, errors and the created room. Defaults describe an
 * empty idle form.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.util.UserSearchError

data class CreateGroupUiState(
    val groupName: String = "",
    val searchQuery: String = "",
    val searchParticipants: List<CreateGroupParticipant> = emptyList(),
    val familyParticipants: List<CreateGroupParticipant> = emptyList(),
    val contactParticipants: List<CreateGroupParticipant> = emptyList(),
    val chatParticipants: List<CreateGroupParticipant> = emptyList(),
    val selectedParticipants: List<CreateGroupParticipant> = emptyList(),
    val isLoading: Boolean = false,
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
    val isCreating: Boolean = false,
    val searchError: UserSearchError? = null,
    val error: CreateGroupError? = null,
    val createdRoom: ChatRoom? = null
) {
    /**
     * Recomputed on each access; the LinkedHashSet keeps selection order and collapses duplicate
     * user ids, so selections a, b, a yield {a, b}.
     */
    val selectedIds: Set<String>
        get() = selectedParticipants.mapTo(LinkedHashSet()) { it.userId }
}
