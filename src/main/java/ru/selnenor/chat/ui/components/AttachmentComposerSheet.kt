/*
 * Shows the caller's pending attachments as a stateless sheet and sends every edit back through
 * callbacks: caption text, removal by localId, add more, send and long-press send. It keeps only
 * the sheet state and a remembered remove adapter. The items, caption and busy flag come from the
 * caller on each recomposition, so the sheet always mirrors the caller's state. Parts of the
 * content come from helper types such as AttachmentItemContent and AttachmentCaptionField, which
 * are built and then invoked in place.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Bottom sheet for files picked to go out together: a row of thumbnails (each removable) with a
 * tile to add more, one caption for the whole batch, and the send button. A long press on send
 * opens the send options (e.g. scheduling). While [isBusy] the add tile and send are disabled and
 * a spinner replaces the send icon. Back or a swipe down calls [onDismiss].
 */
@Composable
fun AttachmentComposerSheet(
    items: List<PendingChatAttachment>,
    caption: String,
    isBusy: Boolean,
    colors: ChatUiColors,
    onCaptionChange: (String) -> Unit,
    onRemoveItem: (localId: String) -> Unit,
    onAddMore: () -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    onSendLongPress: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight at full height, so the caption field and the
    // send button are visible without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Removal goes by localId, so a thumbnail removes its own item even after the row shifted.
    val onRemoveAttachment = remember(onRemoveItem) {
        { attachment: PendingChatAttachment -> AttachmentRemoveAction(onRemoveItem, attachment)() }
    }
    // A dismiss request only calls onDismiss. The sheet stays composed until the caller stops
    // showing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.dialogBg,
    ) {
        // imePadding lifts the column above the keyboard while the caption is typed, on top of the
        // navigation bar inset applied before it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close button calls the same onDismiss as back and swipe, so the caller
                // handles all three the same way.
                IconButton(onClick = onDismiss) {
                    AttachmentCloseIcon(colors)()
                }
                // items.size is passed twice: once to pick the plural form for the current locale
                // and once as the number filled into it, so one file and three files each get
                // their own form.
                Text(
                    text = pluralStringResource(R.plurals.chat_files_selected, items.size, items.size),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Thumbnails come first, then the fixed add tile. The whole row scrolls sideways when
            // it is wider than the sheet.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by localId, so after a removal the remaining thumbnails keep
                // their own state. Lazy list keys must be unique, so two items with the same
                // localId would make the row throw.
                items(count = items.size, key = { index -> items[index].localId }) { index ->
                    AttachmentItemContent(items, colors, onRemoveAttachment)(this, index)
                }
                // The add tile's key "add_more" shares the key space with the localIds, so no
                // attachment may use that id.
                item(key = "add_more") {
                    AttachmentAddMoreItem(colors, isBusy, onAddMore)(this)
                }
            }
            // One caption field serves the whole batch, whatever the number of items.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(16.dp),
                color = colors.surfaceVariant,
            ) {
                AttachmentCaptionField(caption, onCaptionChange, colors)()
            }
            // Send responds only when not busy and at least one item is present. The dimming
            // depends on isBusy alone, so with an empty list the button keeps full colour but
            // ignores both taps and long presses.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.primary.copy(alpha = if (isBusy) 0.6f else 1f))
                    .combinedClickable(
                        enabled = !isBusy && items.isNotEmpty(),
                        onClick = onSend,
                        onLongClick = onSendLongPress,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The label is chosen from isBusy alone, so it switches as soon as the caller's
                // busy flag changes.
                AttachmentSendLabel(isBusy)()
            }
        }
    }
}
