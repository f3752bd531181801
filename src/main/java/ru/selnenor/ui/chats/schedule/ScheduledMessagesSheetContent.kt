/*
 * Provides the caller's composition-local values around the scheduled-messages body, so everything
 * it composes, including its stringResource lookups, reads those values. All other arguments go to
 * the body unchanged. Declared on ColumnScope, so it can only be called inside a Column-like
 * scope, though it does not use that scope.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue

import ru.selnenor.chat.core.model.ScheduledMessage

@Composable
internal fun ColumnScope.ScheduledMessagesSheetContent(
    localeProviders: Array<ProvidedValue<*>>,
    scheduledMessages: List<ScheduledMessage>,
    onCancel: (String) -> Unit,
    onSendNow: (String) -> Unit,
    editTarget: MutableState<ScheduledMessage?>,
    rescheduleTarget: MutableState<ScheduledMessage?>,
) {
    // The array is spread into individual provided values; an empty array overrides nothing, and
    // the body then sees the surrounding locals.
    CompositionLocalProvider(*localeProviders) {
        ScheduledMessagesSheetBody(
            scheduledMessages = scheduledMessages,
            onCancel = onCancel,
            onSendNow = onSendNow,
            editTarget = editTarget,
            rescheduleTarget = rescheduleTarget,
        )
    }
}
