/*
 * Draws the trailing part of a chat top bar as one horizontal row: optional audio-call, group-call
 * and auto-delete timer buttons, followed by a more button that opens a dropdown menu. Each value
 * arrives through the constructor and is read when the composable operator invoke() runs. The
 * caller owns overflowExpanded: the more button sets it to true, dismissing the menu sets it to
 * false, and the menu content receives the same state so its items can close the menu too. The
 * menu items are built by ChatToolbarMenuContent, which gets most of the same flags and callbacks.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Правые действия топбара: звонки, автоудаление и меню переполнения.
 */
internal class ChatToolbarActions(
    private val showCallButtons: Boolean,
    private val onCall: (peerId: String, peerName: String, mode: String) -> Unit,
    private val member: ChatMember?,
    private val chatTitle: String,
    private val roomType: String?,
    private val onStartGroupCall: (() -> Unit)?,
    private val showAutoDeleteOption: Boolean,
    private val autoDeleteTtlSeconds: Int?,
    private val onAutoDeleteDialog: () -> Unit,
    private val showOverflow: Boolean,
    private val colors: ChatUiColors,
    private val context: Context,
    private val overflowExpanded: MutableState<Boolean>,
    private val localeProviders: Array<ProvidedValue<*>>,
    private val muteState: ChatMuteState,
    private val onMuteSound: () -> Unit,
    private val onUnmute: () -> Unit,
    private val onMuteTimedDialog: () -> Unit,
    private val onMuteDialog: () -> Unit,
    private val onMuteForever: () -> Unit,
    private val showSearch: Boolean,
    private val onOpenSearch: () -> Unit,
    private val isSavedMessagesRoom: Boolean,
    private val onToggleTranslateAll: () -> Unit,
    private val showWallpaperOption: Boolean,
    private val onWallpaperOption: () -> Unit,
    private val showShortcutOption: Boolean,
    private val onCreateShortcut: () -> Unit,
    private val canClearRoom: Boolean,
    private val onClearDialog: () -> Unit,
    private val canDeleteRoom: Boolean,
    private val onDeleteDialog: () -> Unit,
    private val translateAllActive: Boolean,
) {

    /**
     * Because invoke is an operator and a composable, a built instance is drawn by calling it like
     * a function inside a composition.
     */
    @Composable
    operator fun invoke() {
        // Fills the bar height so the 40 dp buttons can be centred vertically, with 2 dp of
        // horizontal padding on each side.
        Row(
            modifier = Modifier.fillMaxHeight().padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showCallButtons) {
                // The click handler unwraps member with !!, so member is expected to be set
                // whenever showCallButtons is true. If the member name is blank, the chat title
                // becomes the peer name. For example, a name of "  " makes onCall receive
                // chatTitle together with the mode "audio".
                IconButton(
                    onClick = {
                        val m = member!!
                        onCall(m.userId, m.name.takeIf { it.isNotBlank() } ?: chatTitle, "audio")
                    },
                    modifier = Modifier.size(40.dp),
                ) {
                    ChatToolbarCallIconContent(colors = colors)
                }
            }
            // Shown only when roomType is exactly "group" and a callback exists. Any other room
            // type, or a null callback, hides the button. The same callback is also passed on to
            // the menu content.
            if (roomType == "group" && onStartGroupCall != null) {
                IconButton(
                    onClick = onStartGroupCall,
                    modifier = Modifier.size(40.dp),
                ) {
                    ChatToolbarGroupIcon(colors = colors)
                }
            }
            // A null TTL counts as 0, so the timer button appears only for a positive TTL. For
            // example, null or 0 hides it, while 86400 shows it when showAutoDeleteOption is true.
            if (showAutoDeleteOption && (autoDeleteTtlSeconds ?: 0) > 0) {
                IconButton(
                    onClick = onAutoDeleteDialog,
                    modifier = Modifier.size(40.dp),
                ) {
                    // Receives context and the TTL, presumably so the icon can show the current
                    // timer value.
                    ChatToolbarTimerIcon(context = context, autoDeleteTtlSeconds = autoDeleteTtlSeconds, colors = colors)
                }
            }
            // The more button and the dropdown share this Box, so the menu opens anchored to the
            // button's position.
            // Without any menu item for this room the more button is left out.
            if (showOverflow) {
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { overflowExpanded.value = true }, modifier = Modifier.size(40.dp)) {
                        ChatToolbarMoreIcon(colors = colors)
                    }
                    // Kept in remembered state inside this Box and passed to the menu content. It is
                    // reset on dismiss, so reopening the menu starts with the hint sheet closed.
                    val muteHintSheetOpen = remember { mutableStateOf(false) }
                    // The menu opens from the caller-owned flag. Dismissing it clears both that flag
                    // and the hint-sheet flag.
                    DropdownMenu(
                        expanded = overflowExpanded.value,
                        onDismissRequest = {
                            overflowExpanded.value = false
                            muteHintSheetOpen.value = false
                        },
                        modifier = Modifier.background(colors.surfaceVariant),
                    ) {
                        // Receives overflowExpanded and muteHintSheetOpen together with context and
                        // the locale providers. The menu content can therefore close the menu or
                        // toggle the hint sheet itself.
                        CompositionLocalProvider(*localeProviders) {
                            ChatToolbarMenuContent(
                                muteState = muteState,
                                colors = colors,
                                onMuteSound = onMuteSound,
                                onUnmute = onUnmute,
                                onMuteTimedDialog = onMuteTimedDialog,
                                onMuteDialog = onMuteDialog,
                                onMuteForever = onMuteForever,
                                showSearch = showSearch,
                                onOpenSearch = onOpenSearch,
                                roomType = roomType.orEmpty(),
                                onStartGroupCall = onStartGroupCall,
                                isSavedMessagesRoom = isSavedMessagesRoom,
                                onToggleTranslateAll = onToggleTranslateAll,
                                autoDeleteTtlSeconds = autoDeleteTtlSeconds,
                                showAutoDeleteOption = showAutoDeleteOption,
                                onAutoDeleteDialog = onAutoDeleteDialog,
                                showWallpaperOption = showWallpaperOption,
                                onWallpaperOption = onWallpaperOption,
                                showShortcutOption = showShortcutOption,
                                onCreateShortcut = onCreateShortcut,
                                canClearRoom = canClearRoom,
                                onClearDialog = onClearDialog,
                                canDeleteRoom = canDeleteRoom,
                                onDeleteDialog = onDeleteDialog,
                                showMuteSubmenu = muteHintSheetOpen,
                                overflowExpanded = overflowExpanded,
                                translateAllActive = translateAllActive,
                                context = context,
                            ).Content()
                        }
                    }
                }
            }
        }
    }
}
