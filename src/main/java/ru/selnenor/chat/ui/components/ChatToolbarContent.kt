/*
 * Builds the top bar of a chat screen as one horizontal row of three pill-shaped surfaces: a round
 * back button, a title area that stretches to fill the free width, and a group of actions on the
 * right. All state and callbacks come from the caller. The composable splits its parameters
 * between ChatToolbarBackButton, ChatToolbarTitleContent and ChatToolbarActions and keeps no state
 * of its own. Colors, context, chatTitle, roomType and otherMember are sent to more than one
 * child. Every other parameter goes to exactly one child.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The overflowExpanded state belongs to the caller and is passed through unchanged, so the menu's
 * open flag lives outside this composable. otherMember reaches the actions group under the name
 * member.
 */
@Composable
@Suppress("LongParameterList")
internal fun ChatToolbarContent(
    colors: ChatUiColors,
    onBack: () -> Unit,
    onShowMembers: () -> Unit,
    roomType: String,
    chatTitle: String,
    avatarUrl: String?,
    isLoading: Boolean,
    isOffline: Boolean,
    context: Context,
    typingUsers: Set<String>,
    members: List<ChatMember>,
    currentUserId: String?,
    otherMember: ChatMember?,
    showCallButtons: Boolean,
    onCall: (kind: String, targetUserId: String, targetUsername: String) -> Unit,
    onStartGroupCall: (() -> Unit)?,
    showAutoDeleteOption: Boolean,
    autoDeleteTtlSeconds: Int?,
    onAutoDeleteDialog: () -> Unit,
    showOverflow: Boolean,
    overflowExpanded: MutableState<Boolean>,
    localeProviders: Array<ProvidedValue<*>>,
    muteState: ChatMuteState,
    onMuteSound: () -> Unit,
    onUnmute: () -> Unit,
    onMuteTimedDialog: () -> Unit,
    onMuteDialog: () -> Unit,
    onMuteForever: () -> Unit,
    showSearch: Boolean,
    onOpenSearch: () -> Unit,
    isSavedMessagesRoom: Boolean,
    onToggleTranslateAll: () -> Unit,
    showWallpaperOption: Boolean,
    onWallpaperOption: () -> Unit,
    showShortcutOption: Boolean,
    onCreateShortcut: () -> Unit,
    canClearRoom: Boolean,
    onClearDialog: () -> Unit,
    canDeleteRoom: Boolean,
    onDeleteDialog: () -> Unit,
    translateAllActive: Boolean
) {
    // The widths add up as follows: 16dp of horizontal padding, two 8dp gaps between the three
    // surfaces, the 48dp back button and the content width of the actions group. For example, on a
    // 360dp screen with 96dp of actions, the title gets 360 - 16 - 16 - 48 - 96 = 184dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A fixed 48dp circle, so the back button keeps its size whatever the title or action
        // content is.
        Surface(
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            color = colors.surfaceVariant
        ) {
            ChatToolbarBackButton(
                onBack = onBack,
                colors = colors
            )
        }
        // weight(1f) gives the title all the width left after the fixed back button and the
        // content-sized actions group. A long title is therefore limited by that leftover space
        // and never pushes the actions off screen.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            color = colors.surfaceVariant
        ) {
            // Typing users, members, currentUserId and otherMember go only here, so any subtitle
            // such as typing or member status is built inside ChatToolbarTitleContent.
            ChatToolbarTitleContent(
                onShowMembers = onShowMembers,
                roomType = roomType,
                colors = colors,
                chatTitle = chatTitle,
                avatarUrl = avatarUrl,
                isLoading = isLoading,
                isOffline = isOffline,
                context = context,
                typingUsers = typingUsers,
                members = members,
                currentUserId = currentUserId,
                otherMember = otherMember
            )
        }
        // No width is set here, so this surface wraps its content. A 24dp corner radius on a 48dp
        // height is exactly half, which makes both ends fully round.
        Surface(
            modifier = Modifier.height(48.dp),
            shape = RoundedCornerShape(24.dp),
            color = colors.surfaceVariant
        ) {
            // ChatToolbarActions returns a function, and the trailing () calls that returned
            // function at once with no arguments, inside this surface.
            ChatToolbarActions(
                showCallButtons = showCallButtons,
                onCall = onCall,
                member = otherMember,
                chatTitle = chatTitle,
                roomType = roomType,
                onStartGroupCall = onStartGroupCall,
                showAutoDeleteOption = showAutoDeleteOption,
                autoDeleteTtlSeconds = autoDeleteTtlSeconds,
                onAutoDeleteDialog = onAutoDeleteDialog,
                showOverflow = showOverflow,
                colors = colors,
                context = context,
                overflowExpanded = overflowExpanded,
                localeProviders = localeProviders,
                muteState = muteState,
                onMuteSound = onMuteSound,
                onUnmute = onUnmute,
                onMuteTimedDialog = onMuteTimedDialog,
                onMuteDialog = onMuteDialog,
                onMuteForever = onMuteForever,
                showSearch = showSearch,
                onOpenSearch = onOpenSearch,
                isSavedMessagesRoom = isSavedMessagesRoom,
                onToggleTranslateAll = onToggleTranslateAll,
                showWallpaperOption = showWallpaperOption,
                onWallpaperOption = onWallpaperOption,
                showShortcutOption = showShortcutOption,
                onCreateShortcut = onCreateShortcut,
                canClearRoom = canClearRoom,
                onClearDialog = onClearDialog,
                canDeleteRoom = canDeleteRoom,
                onDeleteDialog = onDeleteDialog,
                translateAllActive = translateAllActive
            )()
        }
    }
}
