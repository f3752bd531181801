/*
 * Renders the wipe-cancel button with the given locale values in scope, so its label is resolved
 * under them instead of under the surrounding locals.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue

import ru.selnenor.chat.core.model.ChatRoom

/** Wraps the wipe-cancel button in the given locale providers. */
internal class ChatsScreenCancelLocaleContent(
    private val localeProviders: Array<ProvidedValue<*>>,
    private val pendingWipeRoom: MutableState<ChatRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CompositionLocalProvider(
            *localeProviders,
            content =
            { ChatsScreenCancelButtonContent(pendingWipeRoom)() },
        )
    }
}
