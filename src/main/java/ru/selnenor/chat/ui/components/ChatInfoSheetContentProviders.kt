/*
 * Installs the given composition locals and renders the info sheet's provided content inside them,
 * forwarding every member-search, invite and color parameter unchanged. The pendingInviteUser
 * state object is passed through as is, so writes made further down reach whoever owns it.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ChatInfoSheetContentProviders(
    localeProviders: Array<ProvidedValue<*>>,
    colors: ChatUiColors,
    onSearchMembers: () -> Unit,
    dividerColor: Color,
    memberSearchQuery: String,
    onMemberSearchQueryChange: (String) -> Unit,
    memberSearchResults: List<CreateGroupParticipant>,
    memberSearchError: String?,
    memberHasSearched: Boolean,
    availableParticipants: List<CreateGroupParticipant>,
    isAddingMember: Boolean,
    isSearchingMemberCandidates: Boolean,
    warningColor: Color,
    pendingInviteUser: MutableState<CreateGroupParticipant?>
) {
    // The array is spread as varargs, so an empty array installs no locals and the content still
    // renders.
    CompositionLocalProvider(*localeProviders) {
        // Arguments are positional, so their order must match ChatInfoSheetProvidedContent's
        // parameter list; swapping two values of the same type, such as dividerColor and
        // warningColor or two of the Boolean flags, would still compile.
        ChatInfoSheetProvidedContent(
            colors,
            onSearchMembers,
            dividerColor,
            memberSearchQuery,
            onMemberSearchQueryChange,
            memberSearchResults,
            memberSearchError,
            memberHasSearched,
            availableParticipants,
            isAddingMember,
            isSearchingMemberCandidates,
            warningColor,
            pendingInviteUser
        )
    }
}
