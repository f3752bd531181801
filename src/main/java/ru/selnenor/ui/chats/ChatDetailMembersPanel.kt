/*
 * Draws the chat's info and members panel as a full-screen surface over the conversation, with the
 * header on top and the shared info sheet below it. The panel reads the chat state from the
 * caller's holder on each composition and maps its fields onto the sheet's parameters. Member,
 * media and leave actions go straight to view model methods or small handler objects built around
 * the view model. Mute and group editing only set the caller's dialog flags to true, so closing
 * those dialogs is up to whoever owns the flags.
 */
package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.components.ChatInfoSheetContent
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.theme.AppColors

/**
 * The chat's info and members panel over the conversation: the header with the back arrow, then
 * the shared info sheet with members, adding members, roles and the shared media tabs. Mute and
 * group editing open through the caller's flags; everything else goes to the view model.
 */
@Composable
internal fun ChatDetailMembersPanel(
    colors: AppColors,
    viewModel: ChatDetailViewModel,
    chatUiColors: ChatUiColors,
    canManageMembers: Boolean,
    muteState: ChatMuteState?,
    onNavigateToUserProfile: (String, String) -> Unit,
    context: Context,
    uiState: State<BaseChatDetailUiState>,
    showMuteDialog: MutableState<Boolean>,
    showEditGroupDialog: MutableState<Boolean>,
) {
    // Reading the holder's value during composition makes the panel recompose whenever the chat
    // state changes, and it gives every argument below the same state.
    val state = uiState.value
    // The one tab value keys both the item map and the has-more map, so the list and its flag
    // always come from the same tab; a tab with no entry yet shows an empty list through orEmpty.
    val mediaTab = state.chatMediaActiveTab
    Surface(modifier = Modifier.fillMaxSize(), color = colors.scaffold) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The header gets the holder itself rather than the snapshot, and the value it returns
            // is invoked at once to draw it.
            ChatDetailHeader(viewModel, colors, uiState)()
            // The mute state is known only when it is not null: null counts as not muted and is
            // passed on as AllOn, and any non-null state other than AllOn counts as muted. The
            // filterIsInstance calls keep only the elements of the type the sheet expects and drop
            // any others.
            ChatInfoSheetContent(
                colors = chatUiColors,
                mutedColor = colors.textHint,
                accentColor = colors.accent,
                warningColor = colors.warning,
                chatTitle = state.chatTitle,
                roomType = state.roomType,
                avatarUrl = state.roomAvatarUrl,
                description = state.roomDescription,
                members = state.members,
                ownedBots = state.ownedBots.filterIsInstance<BotInfo>(),
                currentUserId = state.currentUserId,
                isLoadingMembers = state.isLoadingMembers,
                isMuted = muteState != null && muteState != ChatMuteState.AllOn,
                isGroupAdmin = canManageMembers,
                showAddMember = state.showAddMember,
                availableParticipants = state.availableParticipants.filterIsInstance<CreateGroupParticipant>(),
                memberSearchQuery = state.memberSearchQuery,
                memberSearchResults = state.memberSearchResults.filterIsInstance<CreateGroupParticipant>(),
                memberSearchError = state.memberSearchError,
                hasMoreMembers = false,
                isSearchingMembers = state.isSearchingMemberCandidates,
                isMemberSearchActive = state.memberHasSearched,
                muteState = muteState ?: ChatMuteState.AllOn,
                onCloseInfo = viewModel::hideMembers,
                onMuteClick = { showMuteDialog.value = true },
                onLeaveChat = viewModel::leaveRoom,
                onRemoveMember = viewModel::removeMember,
                onMemberClick = { member ->
                    // The current user has no profile screen of their own here.
                    if (member.userId != state.currentUserId) {
                        // For example, tapping your own row does nothing, while tapping any other
                        // member opens that member's profile with their id and name.
                        onNavigateToUserProfile(member.userId, member.name)
                    }
                },
                onMemberCallClick = { member, callType -> viewModel.callViaMember(member.userId, member.name, callType) },
                onShowAddMember = viewModel::showAddMemberDialog,
                onHideAddMember = viewModel::hideAddMemberDialog,
                onAddMember = viewModel::addMember,
                onMemberSearchQueryChange = MemberSearchQueryHandler(viewModel),
                onSearchMembers = MemberCandidatesSearchHandler(viewModel),
                onEditGroup = { showEditGroupDialog.value = true },
                onMemberAction = MemberRoleHandler(viewModel),
                mediaCounts = state.chatMediaCounts,
                mediaType = mediaTab,
                mediaItems = state.chatMediaByTab[mediaTab].orEmpty(),
                isMediaLoading = state.chatMediaHasMoreByTab[mediaTab] == true,
                onMediaTypeChange = SelectChatMediaTabFunction(viewModel),
                onMediaBack = LoadMoreChatMediaFunction(viewModel),
                onMediaClick = viewModel::openMessageAttachment,
                onMediaLongClick = { message -> openFirstUrlExternally(context, message.content) },
                onMediaDelete = { message -> viewModel.toggleVoicePlayback(message) },
                mediaQuery = state.voicePlayerActiveId,
                showMediaTitle = state.voicePlayerIsPlaying,
            )
        }
    }
}
