/*
 * Builds the long-press menu for one chat message as a list of rows, with every row's visibility
 * decided from the constructor values and the message fields. The instance holds no state of its
 * own; it is created with flags and callbacks, and calling it from a composition draws the rows in
 * a Column. A nullable callback doubles as a feature switch: passing null removes that row. Each
 * row runs its own action and then onDismiss, so choosing any entry also closes the menu.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Reply
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Menu entries for a chat message: failed-message recovery (retry / copy / delete) when the send
 * didn't succeed, otherwise the full action list (reply, copy, forward, edit, translate, pin/select,
 * delete scopes, album).
 */
internal class MessageContextMenuContent(
    private val isFailed: Boolean,
    private val onRetry: (() -> Unit)?,
    private val message: Message,
    private val colors: ChatUiColors,
    private val onDismiss: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: (() -> Unit)?,
    private val currentUserId: String,
    private val onEdit: (() -> Unit)?,
    private val onTranslate: (() -> Unit)?,
    private val onHideTranslation: (() -> Unit)?,
    private val isTranslated: Boolean,
    private val isPinned: Boolean,
    private val onPin: (() -> Unit)?,
    private val onUnpin: (() -> Unit)?,
    private val onSelect: (() -> Unit)?,
    private val onDeleteAlbum: (() -> Unit)?,
) {
    /**
     * Declared as the invoke operator so an instance can be called like a composable function;
     * because it reads stringResource, it must be called inside a composition.
     */
    @Composable
    operator fun invoke() {
        Column {
            // Failed sends get a separate, shorter menu, so reply, forward, edit, translate, pin,
            // select and album delete never appear for them.
            if (isFailed) {
                // Limited menu for failed messages
                if (onRetry != null && message.content.isNotEmpty()) {
                    // Retry needs both a handler and non-empty content, so a failed message with
                    // content "" shows no retry row even when onRetry is set.
                    ContextMenuRow(stringResource(R.string.chat_action_retry), Icons.Default.Refresh, colors, {
                        onRetry()
                        // Every row in this menu calls its handler first and onDismiss second; a
                        // new row that skips onDismiss would leave the menu open after its action.
                        onDismiss()
                    })
                }
                if (message.content.isNotEmpty()) {
                    ContextMenuRow(stringResource(R.string.chat_action_copy), Icons.Default.ContentCopy, colors, {
                        onCopy()
                        onDismiss()
                    })
                }
                // Delete has no condition here, so a failed message always has at least one row,
                // even with empty content and no retry handler.
                ContextMenuRow(stringResource(R.string.chat_action_delete), Icons.Default.Delete, colors, {
                    onDelete()
                    onDismiss()
                }, colors.error)
            } else {

                // Reply is the only action shown for every successful message, with no callback or
                // content check.
                ContextMenuRow(stringResource(R.string.chat_action_reply), Icons.Default.Reply, colors, {
                    onReply()
                    onDismiss()
                })
                if (message.content.isNotEmpty()) {
                    ContextMenuRow(stringResource(R.string.chat_action_copy), Icons.Default.ContentCopy, colors, {
                        onCopy()
                        onDismiss()
                    })
                }
                if (onForward != null) {
                    ContextMenuRow(stringResource(R.string.chat_action_forward), Icons.AutoMirrored.Filled.Forward, colors, {
                        onForward()
                        onDismiss()
                    })
                }
                // All four checks must pass: a message of your own whose isBot flag is set, or one
                // with empty content, gets no edit row even when onEdit is supplied.
                if (message.senderId == currentUserId && onEdit != null && message.content.isNotEmpty() && !message.isBot) {
                    ContextMenuRow(stringResource(R.string.chat_action_edit), Icons.Default.Edit, colors, {
                        onEdit()
                        onDismiss()
                    })
                }
                // The outer check needs content and at least one handler, and the inner branch
                // picks by isTranslated. If isTranslated is true but only onTranslate is given, no
                // translation row is shown.
                if (message.content.isNotEmpty() && (onTranslate != null || onHideTranslation != null)) {
                    if (!isTranslated && onTranslate != null) {
                        ContextMenuRow(stringResource(R.string.chat_action_translate), Icons.Default.Language, colors, {
                            onTranslate()
                            onDismiss()
                        })
                    } else if (isTranslated && onHideTranslation != null) {
                        ContextMenuRow(stringResource(R.string.chat_action_hide_translation), Icons.Default.Language, colors, {
                            onHideTranslation()
                            onDismiss()
                        })
                    }
                }
                // At most one pin row appears: isPinned chooses between pin and unpin, and a null
                // handler for the chosen side hides the row.
                if (!isPinned && onPin != null) {
                    ContextMenuRow(stringResource(R.string.chat_action_pin), Icons.Default.PushPin, colors, {
                        onPin()
                        onDismiss()
                    })
                } else if (isPinned && onUnpin != null) {
                    ContextMenuRow(stringResource(R.string.chat_action_unpin), Icons.Default.PushPin, colors, {
                        onUnpin()
                        onDismiss()
                    })
                }

                if (onSelect != null) {
                    ContextMenuRow(stringResource(R.string.chat_action_select), Icons.Default.CheckCircle, colors, {
                        onSelect()
                        onDismiss()
                    })
                }

                // Only the label depends on the sender; both labels call the same onDelete.
                val deleteLabel = if (message.senderId == currentUserId) R.string.chat_action_delete else R.string.chat_action_delete_for_me
                ContextMenuRow(stringResource(deleteLabel), Icons.Default.Delete, colors, {
                    onDelete()
                    onDismiss()
                }, colors.error)

                // The album row follows the regular delete row and needs a mediaGroupId with
                // visible text, so null, "" and "  " all hide it.
                if (!message.mediaGroupId.isNullOrBlank() && onDeleteAlbum != null) {
                    ContextMenuRow(stringResource(R.string.chat_action_delete_album), Icons.Default.DeleteSweep, colors, {
                        onDeleteAlbum()
                        onDismiss()
                    }, colors.error)
                }
            }
        }
    }
}
