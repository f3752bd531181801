package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

/**
 * Заголовок диалога удаления выбранных сообщений: отдельная строка для одного сообщения,
 * иначе plural-строка с количеством.
 * Исходная верстка была в `ChatRoomDialogs.kt` (строка 290).
 */
@Composable
internal fun SelectionCountTitle(selectionCount: Int) {
    // Only a count of exactly one gets the dedicated string; zero and every other count use the
    // plural. The count is both the plural quantity and the format argument; for example, 5 picks
    // the form for 5 and prints 5.
    val label = if (selectionCount == 1) {
        stringResource(R.string.chat_delete_one_message_title)
    } else {
        pluralStringResource(R.plurals.chat_delete_messages_title, selectionCount, selectionCount)
    }
    Text(label)
}
