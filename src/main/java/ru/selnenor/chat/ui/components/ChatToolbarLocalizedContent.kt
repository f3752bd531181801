/*
 * Forwards every argument unchanged to ChatToolbarMenuContent and composes its Content(), so the
 * menu items themselves are built there and this function only gives that class a composable entry
 * point with a flat parameter list. The two MutableState parameters are shared with the owner:
 * anything the menu content writes to them, such as closing the dropdown or the mute submenu, the
 * owner reads on its next recomposition. The only value that changes name on the way is
 * isTranslateAllActive, which becomes translateAllActive.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Items of the chat three-dot menu, composed inside the locale providers of the dropdown. The
 * menu and mute-submenu flags are the owner's states, so each item can close the menu itself.
 */
@Composable
internal fun ChatToolbarLocalizedContent(
    muteState: ChatMuteState,
    colors: ChatUiColors,
    onMuteSound: () -> Unit,
    onUnmute: () -> Unit,
    onMuteTimedDialog: () -> Unit,
    onMuteDialog: () -> Unit,
    onMuteForever: () -> Unit,
    showSearch: Boolean,
    onOpenSearch: () -> Unit,
    roomType: String,
    onStartGroupCall: (() -> Unit)?,
    isSavedMessagesRoom: Boolean,
    onToggleTranslateAll: () -> Unit,
    autoDeleteTtlSeconds: Int?,
    showAutoDeleteOption: Boolean,
    onAutoDeleteDialog: () -> Unit,
    showWallpaperOption: Boolean,
    onWallpaperOption: () -> Unit,
    showShortcutOption: Boolean,
    onCreateShortcut: () -> Unit,
    canClearRoom: Boolean,
    onClearDialog: () -> Unit,
    canDeleteRoom: Boolean,
    onDeleteDialog: () -> Unit,
    showMuteSubmenu: MutableState<Boolean>,
    overflowExpanded: MutableState<Boolean>,
    isTranslateAllActive: Boolean,
    context: Context,
) {
    // Each recomposition builds a fresh holder from the current arguments and calls Content() on
    // it at once. Any value that must survive across recompositions therefore has to live in the
    // passed MutableState objects or in the owner's state, not in this object.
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
        roomType = roomType,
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
        showMuteSubmenu = showMuteSubmenu,
        overflowExpanded = overflowExpanded,
        translateAllActive = isTranslateAllActive,
        context = context,
    ).Content()
}
