/*
 * Builds the items of a chat screen's dropdown menu and switches between a root list of actions
 * and a mute submenu. The switch depends on the caller-owned showMuteSubmenu state. The mute root
 * row sets that state to true, and the submenu's back button or any submenu action sets it to
 * false, so the same menu redraws as the other view. Every item that runs a passed-in callback
 * first writes false to overflowExpanded, which is also owned by the caller. Which items appear
 * depends only on the constructor's flags and the nullable group-call callback.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Items for the chat three-dot menu. */
internal class ChatToolbarMenuContent(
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
    private val onStartGroupCall: (() -> Unit)?,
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
    private val translateAllActive: Boolean,
    private val context: Context,
) {
    /**
     * Emits one of two views into the surrounding menu scope, and the choice is made again on each
     * recomposition. Because the state is read here, flipping showMuteSubmenu makes the menu
     * re-render without being closed and reopened.
     */
    @Composable
    fun Content() {
        if (isMuteSubmenuShown(showMuteSubmenu)) {
            // Each submenu action except back closes the menu first and then resets the submenu
            // flag, so the next time the menu opens it starts at the root list. The passed-in
            // callback runs last.
            MuteSubmenu(
                state = muteState,
                colors = colors,
                onBack = { setMuteSubmenuShown(showMuteSubmenu, false) },
                onToggleSound = {
                    setOverflowExpanded(overflowExpanded, false)
                    setMuteSubmenuShown(showMuteSubmenu, false)
                    if (muteState == ChatMuteState.AllOn) {
                        // The sound toggle mutes only when the state is exactly AllOn. Any other
                        // ChatMuteState routes to onUnmute, so the same row acts as "mute sound"
                        // or "unmute" depending on the current state.
                        onMuteSound()
                    } else {
                        onUnmute()
                    }
                },
                onTemporary = {
                    setOverflowExpanded(overflowExpanded, false)
                    setMuteSubmenuShown(showMuteSubmenu, false)
                    onMuteTimedDialog()
                },
                onCustomize = {
                    setOverflowExpanded(overflowExpanded, false)
                    setMuteSubmenuShown(showMuteSubmenu, false)
                    onMuteDialog()
                },
                onForever = {
                    setOverflowExpanded(overflowExpanded, false)
                    setMuteSubmenuShown(showMuteSubmenu, false)
                    onMuteForever()
                },
            )
        } else {
            // Root items are emitted in a fixed order: search, group call, the room-settings
            // block, shortcut, clear and delete. Each one appears only if its own condition holds.
            if (showSearch) {
                DropdownMenuItem(
                    text = { SearchItemText(colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onOpenSearch()
                    },
                    leadingIcon = { SearchItemIcon(colors) },
                )
            }
            // The comparison with "group" is exact and case-sensitive, and a null callback hides
            // the item. Because onStartGroupCall is a private val, the null check smart-casts it,
            // which lets it be invoked directly.
            if (roomType == "group" && onStartGroupCall != null) {
                DropdownMenuItem(
                    text = { GroupCallItemText(colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onStartGroupCall()
                    },
                    leadingIcon = { GroupCallItemIcon(colors) },
                )
            }
            // In saved-messages rooms the mute, translate, auto-delete and wallpaper items are
            // skipped. Shortcut, clear and delete still depend only on their own flags.
            if (!isSavedMessagesRoom) {
                // This row does not close the menu. It only swaps in the submenu.
                MuteRootRow(
                    state = muteState,
                    colors = colors,
                    onClick = { setMuteSubmenuShown(showMuteSubmenu, true) },
                )
                // The translate item is always present outside saved-messages rooms. Only its text
                // and icon change with translateAllActive.
                DropdownMenuItem(
                    text = { TranslateAllItemText(translateAllActive, colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onToggleTranslateAll()
                    },
                    leadingIcon = { TranslateAllItemIcon(translateAllActive, colors) },
                )
                // This is true only for a positive TTL. A null TTL counts as 0, so null, 0 or -5
                // give false, while 86400 gives true. The item text also receives the raw nullable
                // TTL.
                val autoDeleteLabel = (autoDeleteTtlSeconds ?: 0) > 0
                if (showAutoDeleteOption) {
                    DropdownMenuItem(
                        text = { AutoDeleteItemText(autoDeleteLabel, context, autoDeleteTtlSeconds, colors) },
                        onClick = {
                            setOverflowExpanded(overflowExpanded, false)
                            onAutoDeleteDialog()
                        },
                        leadingIcon = { AutoDeleteItemIcon(autoDeleteLabel, colors) },
                    )
                }
                if (showWallpaperOption) {
                    DropdownMenuItem(
                        text = { WallpaperItemText(colors) },
                        onClick = {
                            setOverflowExpanded(overflowExpanded, false)
                            onWallpaperOption()
                        },
                        leadingIcon = { WallpaperItemIcon(colors) },
                    )
                }
            }
            if (showShortcutOption) {
                DropdownMenuItem(
                    text = { ShortcutItemText(colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onCreateShortcut()
                    },
                    leadingIcon = { ShortcutItemIcon(colors) },
                )
            }
            if (canClearRoom) {
                DropdownMenuItem(
                    text = { ClearItemText(colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onClearDialog()
                    },
                    leadingIcon = { ClearItemIcon(colors) },
                )
            }
            if (canDeleteRoom) {
                DropdownMenuItem(
                    text = { DeleteItemText(colors) },
                    onClick = {
                        setOverflowExpanded(overflowExpanded, false)
                        onDeleteDialog()
                    },
                    leadingIcon = { DeleteItemIcon(colors) },
                )
            }
        }
    }

    /**
     * Writing to the caller's MutableState recomposes every reader of it. Setting it to false here
     * is what dismisses the menu.
     */
    private fun setOverflowExpanded(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }

    /**
     * This setter is identical to setOverflowExpanded, but it targets the submenu flag. The
     * submenu flag persists across menu openings unless it is reset.
     */
    private fun setMuteSubmenuShown(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }

    /**
     * Reads the flag during composition, which subscribes Content to changes in it.
     */
    private fun isMuteSubmenuShown(state: MutableState<Boolean>): Boolean =
        state.value
}
