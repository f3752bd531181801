/*
 * Shows a full-screen list where the user reorders chat folders by dragging. The screen keeps its
 * own mutable copy of the incoming folders. FolderDragState reports moves through onMove, which
 * edits that copy in place and gives haptic feedback, and it sends auto-scroll distances through a
 * channel that rememberFolderDragState drains. Each row gets the shared list and the drag state,
 * plus a callback that hands the final folder order to onCommit as a list of ids.
 */
package ru.selnenor.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Полноэкранный режим изменения порядка папок.
 *
 * Кнопка в заголовке и системная кнопка «назад» вызывают [onClose].
 */
@Composable
fun FolderReorderScreen(
    initialFolders: List<ChatFolder>,
    onCommit: (List<String>) -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalAppColors.current
    val haptics = LocalHapticFeedback.current
    val listState = rememberLazyListState()
    // The copy is taken once, because remember has no key, so later changes to initialFolders are
    // ignored while the screen stays composed. Moves mutate this state list, which recomposes the
    // LazyColumn.
    val folders = remember { mutableStateListOf<ChatFolder>().apply { addAll(initialFolders) } }

    // The folder is removed first and then inserted at the target index. For example, with [A, B,
    // C], from = 0 and to = 2, removeAt gives A and leaves [B, C], and add(2, A) yields [B, C, A].
    // Any index outside the list makes the call do nothing, with no haptic.
    val onMove = remember(haptics) { { from: Int, to: Int ->
        if (from in folders.indices && to in folders.indices) {
            folders.add(to, folders.removeAt(from))
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }}

    val dragState = rememberFolderDragState(listState, onMove)

    // Both back and the header button only call onClose; onCommit is reached solely through the
    // row callback.
    BackHandler(onBack = onClose)

    Surface(modifier = Modifier.fillMaxSize(), color = colors.scaffold) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    FolderReorderIcon(colors)
                }
                Text(
                    text = "Изменить порядок",
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Text(
                text = "Зажмите ручку ☰ и перетащите папку, чтобы изменить порядок вкладок.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Keying by id lets each row's composition follow its folder when it moves.
                // LazyColumn requires unique keys, so duplicate folder ids would fail here.
                itemsIndexed(folders, key = { _, folder -> folder.id }) { index, folder ->
                    FolderReorderItem(
                        scope = this,
                        index = index,
                        items = folders,
                        dragState = dragState,
                        colors = colors,
                        haptics = haptics,
                        onCommit = { ordered -> onCommit(ordered.map { it.id }) },
                        itemsState = folders,
                    )
                }
            }
        }
    }
}

@Composable
private fun rememberFolderDragState(state: LazyListState, onMove: (Int, Int) -> Unit): FolderDragState {
    val scope = rememberCoroutineScope()
    // The state is rebuilt only when the LazyListState changes, so it keeps the scope and onMove
    // captured on first composition.
    val dragState = remember(state) { FolderDragState(state, scope, onMove) }
    // Прокручивает список на величины, приходящие из канала автоскролла.
    LaunchedEffect(dragState) {
        // The loop ends only when the effect is cancelled, either on leaving composition or when
        // dragState changes. receive suspends until a delta arrives, so scrolls are applied one at
        // a time in the order they were sent.
        while (true) {
            val delta = dragState.scrollChannel.receive()
            // A positive delta scrolls toward later items, and a negative one scrolls back toward
            // the top.
            state.scrollBy(delta)
        }
    }
    return dragState
}
