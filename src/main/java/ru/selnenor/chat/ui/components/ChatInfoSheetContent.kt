/*
 * Renders a chat's info sheet as one lazy list: a header, then (for group rooms only) an actions
 * row, an admin-only edit entry, an add-member entry and the member list, then the shared-media
 * section and a bottom spacer. Three dialogs hang off state kept here. The add-member dialog is
 * opened by the caller. Picking a candidate in it stores a pending participant, which opens an
 * invite confirmation, and confirming that calls onAddMember. Tapping a media tile records its id
 * for the full-screen viewer. GroupMemberCandidateRow draws one add-member candidate, tinted by
 * where that candidate came from.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.RoomMediaCounts
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipantSource
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Most state is hoisted to the caller. Only the leave confirmation, the pending invite and the
 * selected media id live here, each held with remember, so they survive recomposition but start
 * over when the sheet leaves composition.
 */
@Composable
fun ChatInfoSheetContent(
    colors: ChatUiColors,
    mutedColor: Color,
    accentColor: Color,
    warningColor: Color,
    chatTitle: String,
    roomType: String,
    avatarUrl: String?,
    description: String?,
    members: List<ChatMember>,
    ownedBots: List<BotInfo>,
    currentUserId: String,
    isLoadingMembers: Boolean,
    isMuted: Boolean,
    isGroupAdmin: Boolean,
    showAddMember: Boolean,
    availableParticipants: List<CreateGroupParticipant>,
    memberSearchQuery: String,
    memberSearchResults: List<CreateGroupParticipant>,
    memberSearchError: String?,
    hasMoreMembers: Boolean,
    isSearchingMembers: Boolean,
    isMemberSearchActive: Boolean,
    muteState: ChatMuteState,
    onCloseInfo: () -> Unit,
    onMuteClick: () -> Unit,
    onLeaveChat: () -> Unit,
    onRemoveMember: (String) -> Unit,
    onMemberClick: (ChatMember) -> Unit,
    onMemberCallClick: (ChatMember, String) -> Unit,
    onShowAddMember: () -> Unit,
    onHideAddMember: () -> Unit,
    onAddMember: (String) -> Unit,
    onMemberSearchQueryChange: (String) -> Unit,
    onSearchMembers: () -> Unit,
    onEditGroup: () -> Unit = {},
    onMemberAction: (String, String) -> Unit = { _, _ -> },
    mediaCounts: RoomMediaCounts? = null,
    mediaType: String? = "media",
    mediaItems: List<Message> = emptyList(),
    isMediaLoading: Boolean = false,
    onMediaTypeChange: (String) -> Unit = {},
    onMediaBack: () -> Unit = {},
    onMediaClick: (Message) -> Unit = {},
    onMediaLongClick: (Message) -> Unit = {},
    onMediaDelete: ((Message) -> Unit)? = null,
    mediaQuery: String? = null,
    showMediaTitle: Boolean = false,
) {
    // Set to true through the callback handed to chatInfoActions, and cleared by confirming or
    // dismissing the leave dialog.
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // Kept as a State object read through .value rather than delegated; a non-null value is what
    // opens the invite confirmation dialog below.
    val pendingInviteUser = remember { mutableStateOf<CreateGroupParticipant?>(null) }
    // Id of the media tile the user tapped; null keeps the viewer at the bottom closed.
    var selectedMediaId by remember { mutableStateOf<String?>(null) }
    // Dialog contents get the same locale-related providers as the rest of the sheet.
    val localeProviders = localePopupProviders()
    // Saved rooms are always treated as private, so they never get group actions or a member list.
    val isSaved = roomType == "saved"
    // A room without a type counts as private when it has at most two human members.
    val isPrivate = roomType == "private" || isSaved || (roomType.isEmpty() && members.count { !it.isBot } <= 2)
    // Gates every group-only item in the list. For example, an untyped room with members [me,
    // alice, bot] has two humans and counts as private, while three humans make it a group.
    val isGroup = !isPrivate
    val botIds = remember(ownedBots) { ownedBots.map { it.userId }.toSet() }
    // The other human participant, used for the header of a private chat.
    val member = remember(members, currentUserId) { members.firstOrNull { it.userId != currentUserId && !it.isBot } }

    // Visibility belongs to the caller, so dismissing only calls onHideAddMember. The confirm slot
    // is empty because choosing a row in the list is itself the next step.
    if (showAddMember) {
        AlertDialog(
            onDismissRequest = onHideAddMember,
            confirmButton = {},
            dismissButton = {
                CompositionLocalProvider(*localeProviders) {
                    addMemberDismiss(onDismiss = onHideAddMember, dismissColor = mutedColor)
                }
            },
            title = {
                CompositionLocalProvider(*localeProviders) {
                    addMemberTitle(colors = colors)
                }
            },
            text = {
                CompositionLocalProvider(*localeProviders) {
                    // Selecting a candidate does not add it. It only stores the participant, which
                    // opens the invite dialog on top while this dialog stays up until the caller
                    // hides it.
                    addMemberText(
                        colors = colors,
                        memberSearchQuery = memberSearchQuery,
                        onMemberSearchQueryChange = onMemberSearchQueryChange,
                        onSearchMembers = onSearchMembers,
                        accentColor = accentColor,
                        memberSearchError = memberSearchError,
                        isSearchingMembers = isSearchingMembers,
                        memberSearchResults = memberSearchResults,
                        availableParticipants = availableParticipants,
                        isMemberSearchActive = isMemberSearchActive,
                        hasMoreMembers = hasMoreMembers,
                        warningColor = warningColor,
                        onSelectMember = { participant -> pendingInviteUser.value = participant },
                    )
                }
            },
            containerColor = colors.cardBg,
        )
    }

    // let binds the participant, so the confirm lambda keeps the chosen user even after the
    // pending state is cleared inside it.
    pendingInviteUser.value?.let { participant ->
        AlertDialog(
            onDismissRequest = { pendingInviteUser.value = null },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    inviteConfirm(
                        colors = colors,
                        onConfirm = {
                            pendingInviteUser.value = null
                            onAddMember(participant.userId)
                        },
                    )
                }
            },
            dismissButton = {
                CompositionLocalProvider(*localeProviders) {
                    inviteDismiss(onDismiss = { pendingInviteUser.value = null }, dismissColor = mutedColor)
                }
            },
            title = {
                CompositionLocalProvider(*localeProviders) {
                    inviteTitle(colors = colors)
                }
            },
            text = {
                CompositionLocalProvider(*localeProviders) {
                    inviteText(colors = colors, participant = participant)
                }
            },
            containerColor = colors.cardBg,
        )
    }

    // Leaving happens only through this confirmation; the actions row just raises the flag.
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            title = { CompositionLocalProvider(*localeProviders) { leaveTitle(colors) } },
            text = { CompositionLocalProvider(*localeProviders) { leaveText(colors) } },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    leaveConfirm(
                        colors = colors,
                        onConfirm = {
                            showLeaveConfirm = false
                            onLeaveChat()
                        },
                    )
                }
            },
            dismissButton = {
                CompositionLocalProvider(*localeProviders) {
                    leaveDismiss(onDismiss = { showLeaveConfirm = false }, dismissColor = mutedColor)
                }
            },
            containerColor = colors.cardBg,
        )
    }

    // Navigation-bar padding keeps the last items, including the bottom spacer, clear of the
    // system bar.
    LazyColumn(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
        // Fixed string keys let the list keep each item's state when items before it appear or
        // disappear, for example when the admin entry toggles.
        item(key = "header") {
            chatInfoHeader(
                member = member,
                members = members,
                chatTitle = chatTitle,
                isPrivate = isPrivate,
                isLoadingMembers = isLoadingMembers,
                colors = colors,
                avatarUrl = avatarUrl,
                description = description,
                isSaved = isSaved,
            )
        }

        if (isGroup) {
            item(key = "actions") {
                chatInfoActions(
                    onCloseInfo = onCloseInfo,
                    onMuteClick = onMuteClick,
                    isMuted = isMuted,
                    muteState = muteState,
                    colors = colors,
                    showLeaveConfirm = { showLeaveConfirm = it },
                )
            }

            // The edit entry is shown only to group admins, while the add-member entry after it is
            // shown to every group viewer.
            if (isGroupAdmin) {
                item(key = "edit_group") {
                    chatInfoEditGroup(onEditGroup, colors)
                }
            }

            item(key = "add_member") {
                chatInfoAddMember(onShowAddMember = onShowAddMember, colors = colors)
            }

            when {
                // Loading is checked first, so members that are still present are hidden behind
                // the loading item until loading ends; only after that does an empty list show the
                // empty state.
                isLoadingMembers -> item(key = "loading") {
                    chatInfoLoading(colors)
                }
                members.isEmpty() -> item(key = "empty") {
                    chatInfoEmpty(colors)
                }
                else -> {
                    // Items are keyed by userId, so userIds in members must be unique, because
                    // LazyColumn throws on duplicate keys. Each row gets the whole list plus its
                    // index rather than a single member.
                    items(members.size, key = { index -> members[index].userId }) { index ->
                        chatInfoMemberRow(
                            members = members,
                            currentUserId = currentUserId,
                            onMemberClick = onMemberClick,
                            colors = colors,
                            isGroupAdmin = isGroupAdmin,
                            onMemberAction = onMemberAction,
                            onRemoveMember = onRemoveMember,
                            index = index,
                        )
                    }
                }
            }
        }

        // Added for every room type, private and saved included. A null mediaType falls back to
        // the "media" tab. Tapping a media tile only records its id here, and the viewer below
        // shows it.
        sharedMediaSection(
            mediaCounts = mediaCounts,
            activeTab = mediaType ?: "media",
            items = mediaItems,
            hasMore = isMediaLoading,
            colors = colors,
            dividerColor = accentColor,
            onSelectTab = onMediaTypeChange,
            onLoadMore = onMediaBack,
            onMediaClick = { item -> selectedMediaId = item.id },
            onFileClick = onMediaClick,
            onLinkClick = onMediaLongClick,
            onAudioClick = onMediaDelete,
            playingAudioId = mediaQuery,
            isAudioPlaying = showMediaTitle,
        )

        // Fixed trailing gap so that the last list content does not sit flush against the sheet's
        // bottom edge.
        item(key = "bottom_spacer") {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
    // Placed outside the LazyColumn so it is not clipped by list items. targetId becomes null
    // whenever the active tab is not "media", but selectedMediaId itself is kept, so the same id
    // is passed again once the tab switches back to "media".
    SharedMediaViewer(
        targetId = selectedMediaId.takeIf { (mediaType ?: "media") == "media" },
        items = mediaItems,
        viewerTitle = chatTitle,
        onDismiss = { selectedMediaId = null },
    )
}

/**
 * One tappable candidate in the add-member dialog, with an initial avatar, title, subtitle and a
 * source badge.
 */
@Composable
internal fun GroupMemberCandidateRow(
    participant: CreateGroupParticipant,
    disabled: Boolean,
    colors: ChatUiColors,
    warningColor: Color,
    onSelect: () -> Unit,
) {
    // Read here and handed to the role label, which receives the context explicitly.
    val context = LocalContext.current
    // A disabled row keeps its Surface click handler, but the lambda drops the call, so onSelect
    // never fires.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        onClick = { if (!disabled) onSelect() },
        shape = RoundedCornerShape(10.dp),
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This when is used as a value and has no else branch, so it must cover every source.
            // A new source needs a branch both here and in the badge color below. Contact and chat
            // candidates share the same tint.
            val avatarColor = when (participant.source) {
                CreateGroupParticipantSource.FAMILY -> colors.gradientStart.copy(alpha = 0.16f)
                CreateGroupParticipantSource.CONTACT -> colors.primary.copy(alpha = 0.14f)
                CreateGroupParticipantSource.CHAT -> colors.primary.copy(alpha = 0.14f)
                CreateGroupParticipantSource.SEARCH -> warningColor.copy(alpha = 0.14f)
            }
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the first character and uppercases it, for example "anna" gives "A". An
                // empty title yields "?" so that the avatar is never blank.
                val initial = participant.title.take(1).uppercase().ifEmpty { "?" }
                Text(
                    text = initial,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the avatar, which is what
            // lets the single-line title and subtitle ellipsize instead of overflowing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = participant.title,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = participant.subtitle,
                    color = colors.textHint,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // A 999.dp corner radius makes a fully rounded pill at any badge height. Its tints
                // mirror the avatar's but are slightly lighter (0.12 against 0.14), except for
                // family, which stays at 0.16.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = when (participant.source) {
                        CreateGroupParticipantSource.FAMILY -> colors.gradientStart.copy(alpha = 0.16f)
                        CreateGroupParticipantSource.CONTACT -> colors.primary.copy(alpha = 0.12f)
                        CreateGroupParticipantSource.CHAT -> colors.primary.copy(alpha = 0.12f)
                        CreateGroupParticipantSource.SEARCH -> warningColor.copy(alpha = 0.12f)
                    },
                ) {
                    // The badge text comes from GroupMemberCandidateRoleLabel, which gets the
                    // participant, the context and both color sources.
                    GroupMemberCandidateRoleLabel(participant, context, colors, warningColor)
                }
            }
        }
    }
}
