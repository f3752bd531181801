/*
 * Gathers every flag, callback and color of the chat toolbar overflow menu into one private holder
 * and renders them through ChatToolbarLocalizedContent inside the locale composition locals it was
 * given. Data flows one way: the constructor captures the values, and Content forwards each one
 * unchanged, renaming only localizedContext to context. The two MutableState fields are shared
 * with whoever built the holder, so writes made by the menu items to the submenu or expanded flag
 * are seen by that owner too. Every field is a val, so showing new values needs a new instance.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Dropdown menu content that re-provides the locale composition locals to its items. */
private class ChatToolbarDropdownContent(
    private val localeProviders: Array<ProvidedValue<*>>,
    private val muteState: ChatMuteState,
    private val colors: ChatUiColors,
    private val onMuteSound: () -> Unit,
    private val onUnmute: () -> Unit,
    private val onMuteTimedDialog: () -> Unit,
    private val onMuteDialog: () -> Unit,
    private val onMuteForever: () -> Unit,
    private val showSearch: Boolean,
    private val onOpenSearch: () -> Unit,
    private val roomType: String,
    private val onStartGroupCall: () -> Unit,
    private val isSavedMessagesRoom: Boolean,
    private val onToggleTranslateAll: () -> Unit,
    private val autoDeleteTtlSeconds: Int?,
    private val showAutoDeleteOption: Boolean,
    private val onAutoDeleteDialog: () -> Unit,
    private val showWallpaperOption: Boolean,
    private val onWallpaperOption: () -> Unit,
    private val showShortcutOption: Boolean,
    private val onCreateShortcut: () -> Unit,
    private val canClearRoom: Boolean,
    private val onClearDialog: () -> Unit,
    private val canDeleteRoom: Boolean,
    private val onDeleteDialog: () -> Unit,
    private val showMuteSubmenu: MutableState<Boolean>,
    private val overflowExpanded: MutableState<Boolean>,
    private val isTranslateAllActive: Boolean,
    private val localizedContext: Context,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called where a column scope is
     * the receiver, such as a column-based content lambda. It emits one localized menu body built
     * from the fields captured at construction.
     */
    @Composable
    fun ColumnScope.Content() {
        // The array is spread with * because CompositionLocalProvider takes the values as a
        // vararg, and passing the array itself would not compile. Inside the content lambda, reads
        // of those locals return the provided values, so the menu follows the given locale. If the
        // array is empty, nothing is overridden and the surrounding values apply.
        CompositionLocalProvider(
            *localeProviders,
            content = {
                ChatToolbarLocalizedContent(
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
                    isTranslateAllActive = isTranslateAllActive,
                    context = localizedContext,
                )
            },
        )
    }
}
