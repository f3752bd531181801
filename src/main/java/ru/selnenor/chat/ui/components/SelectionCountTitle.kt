package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import ru.selnenor.chat.ui.R

/**
 * Заголовок диалога удаления выбранных сообщений: отдельная строка для одного сообщения,
 * иначе plural-строка с количеством.
 * Исходная верстка была в `ChatRoomDialogs.kt` (строка 290).
 */
internal class SelectionCountTitle(
    private val selectionCount: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(composer, "C290@11103L234:ChatRoomDialogs.kt#8h7ido")
        // When the low two bits of changed equal 2 and the composer is skipping, the group is
        // skipped and the previous label stays on screen.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-135826962, changed, -1, "ru.selnenor.chat.ui.components.ChatDeleteSelectedMessagesDialog.<anonymous>.<anonymous> (ChatRoomDialogs.kt:290)")
        }
        // Only a count of exactly one gets the dedicated string; zero and every other count use
        // the plural. Each branch has its own replace group key, so switching between them
        // replaces the slots.
        val label = if (selectionCount == 1) {
            composer.startReplaceGroup(819149704)
            androidx.compose.runtime.sourceInformation(composer, "291@11157L54")
            androidx.compose.ui.res.stringResource(R.string.chat_delete_one_message_title, composer, 0)
                .also { composer.endReplaceGroup() }
        } else {
            composer.startReplaceGroup(819152172)
            androidx.compose.runtime.sourceInformation(composer, "292@11233L90")
            // The count is both the plural quantity and the format argument; for example, 5 picks
            // the form for 5 and prints 5.
            androidx.compose.ui.res.pluralStringResource(
                R.plurals.chat_delete_messages_title,
                selectionCount,
                arrayOf(selectionCount),
                composer,
                0,
            ).also { composer.endReplaceGroup() }
        }
        Text(label)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
