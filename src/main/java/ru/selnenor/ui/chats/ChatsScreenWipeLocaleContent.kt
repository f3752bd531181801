/*
 * Renders the wipe-confirm button with the given locale values in scope, so its label is resolved
 * under them. The view model, room and dialog state pass straight through to
 * ChatsScreenWipeButtonContent.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue

import ru.selnenor.chat.core.model.ChatRoom

/** Wraps the wipe-confirm button in the given locale providers. */
internal class ChatsScreenWipeLocaleContent(
    private val localeProviders: Array<ProvidedValue<*>>,
    private val viewModel: ChatsViewModel,
    private val room: ChatRoom,
    private val pendingWipeRoom: MutableState<ChatRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CompositionLocalProvider(
            *localeProviders,
            content =
            { ChatsScreenWipeButtonContent(viewModel, room, pendingWipeRoom)() },
        )
    }
}
