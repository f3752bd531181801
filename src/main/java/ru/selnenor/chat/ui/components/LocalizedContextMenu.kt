/*
 * Wraps ContextMenuContent in a CompositionLocalProvider that installs the given locale values.
 * Every other argument is forwarded to it unchanged and in the same order. If the array is empty,
 * nothing is overridden and the content sees the surrounding locals.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Dialog content of the message context menu. Everything composed inside [ContextMenuContent]
 * sees the locale values supplied here, so text resolved there follows them rather than the
 * dialog window's own.
 */
@Composable
internal fun LocalizedContextMenu(
    localeProviders: Array<ProvidedValue<*>>,
    onDismiss: () -> Unit,
    recentReactions: List<String>,
    allowedReactions: List<String>?,
    message: Message,
    colors: ChatUiColors,
    onAddReaction: (String) -> Unit,
    onRetry: (() -> Unit)?,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onReply: () -> Unit,
    onForward: (() -> Unit)?,
    currentUserId: String,
    onEdit: (() -> Unit)?,
    onTranslate: (() -> Unit)?,
    onHideTranslation: (() -> Unit)?,
    isTranslated: Boolean,
    isPinned: Boolean,
    onPin: (() -> Unit)?,
    onUnpin: (() -> Unit)?,
    onSelect: (() -> Unit)?,
    onDeleteAlbum: (() -> Unit)?,
) {
    // The array is spread into the provider's vararg, and each value overrides its local only
    // inside this lambda.
    CompositionLocalProvider(*localeProviders) {
        // The forwarding is positional, so this call must follow ContextMenuContent's parameter
        // order exactly. The nullable callbacks that sit next to each other have the same type, so
        // a misplaced one would compile without an error.
        ContextMenuContent(
            onDismiss,
            recentReactions,
            allowedReactions,
            message,
            colors,
            onAddReaction,
            onRetry,
            onCopy,
            onDelete,
            onReply,
            onForward,
            currentUserId,
            onEdit,
            onTranslate,
            onHideTranslation,
            isTranslated,
            isPinned,
            onPin,
            onUnpin,
            onSelect,
            onDeleteAlbum,
        )
    }
}
