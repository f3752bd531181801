/*
 * Renders one folder row in a reorderable list, with a drag handle that starts a drag after a long
 * press. The shared FolderDragState holds the dragged index and vertical offset. That state
 * decides whether this row is lifted and shifted by the finger or animated into its new slot. When
 * the gesture ends or is cancelled, the drag state is cleared and the current order of itemsState
 * is passed to onCommit.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.ui.theme.AppColors

/**
 * Единый элемент списка (горизонтальный).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FolderReorderItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ChatFolder>,
    dragState: FolderDragState,
    colors: AppColors,
    haptics: HapticFeedback,
    onCommit: (List<ChatFolder>) -> Unit,
    itemsState: SnapshotStateList<ChatFolder>
) {
    // Expects index to be within items; an out-of-range index throws.
    val folder = items[index]
    // Only the row whose index matches the drag state's index gets the lifted look, shadow and
    // offset below.
    val isDragged = dragState.draggingItemIndex == index
    val elevation = if (isDragged) 6.dp else 0.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(
                if (isDragged) {
                    // The dragged item is drawn above its neighbours and follows the finger
                    Modifier.zIndex(1f).graphicsLayer { translationY = dragState.draggingItemOffset }
                } else with(scope) { Modifier.animateItemPlacement() }
            )
            .shadow(elevation, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(if (isDragged) colors.surfaceVariant else colors.cardBg)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val emoji = folder.emoji
        // A null or blank emoji drops both the emoji text and its spacer, so the name starts at
        // the row's left padding.
        if (!emoji.isNullOrBlank()) {
            Text(emoji, fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) lets the name take the remaining width, which keeps the handle at the end;
        // long names are cut to one line.
        Text(
            folder.name,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.weight(1f)
        )
        // Only this icon starts a drag, so taps and scrolls on the rest of the row are not
        // captured.
        Icon(
            imageVector = Icons.Default.DragHandle,
            contentDescription = "Перетащить",
            tint = colors.textSecondary,
            modifier = Modifier
                .padding(start = 8.dp)
                .pointerInput(folder.id) {
                    // onDragStart looks up the folder's current position in itemsState instead of
                    // using index, because this block is keyed on folder.id and keeps the index
                    // captured when it started. indexOf gives -1 if the folder is no longer
                    // present. Consuming each change stops other handlers from reacting to the
                    // same move. End and cancel behave the same, so an interrupted drag still
                    // commits the order reached so far.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            dragState.onDragStart(itemsState.indexOf(folder))
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragState.onDrag(dragAmount.y)
                        },
                        onDragEnd = {
                            dragState.onDragInterrupted()
                            onCommit(itemsState.toList())
                        },
                        onDragCancel = {
                            dragState.onDragInterrupted()
                            onCommit(itemsState.toList())
                        }
                    )
                }
        )
    }
}
