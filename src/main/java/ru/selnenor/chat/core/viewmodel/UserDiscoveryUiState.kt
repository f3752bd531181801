/*
 * Immutable snapshot of the user search screen, changed by copying with new field values; the
 * defaults describe an idle screen with an empty query, no results, no error and no pending
 * navigation.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.util.UserSearchError

/**
 * The room id and room title are separate nullable fields, so an id can be set while the title
 * stays null.
 */
data class UserDiscoveryUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: List<PublicUser> = emptyList(),
    val openingUserId: String? = null,
    val navigateToRoomId: String? = null,
    val navigateToRoomTitle: String? = null,
    val error: UserSearchError? = null,
    val notice: UserDiscoveryNotice? = null,
    val noticeIsError: Boolean = false,
    val hasSearched: Boolean = false,
    val expanded: Boolean = false
) {
    /** Title of the room to open, under the name the search screen reads. */
    val navigateToTitle: String? get() = navigateToRoomTitle
}
