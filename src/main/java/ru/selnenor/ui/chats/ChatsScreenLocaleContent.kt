/*
 * Renders ChatsScreenSlots.wipeDialogBody under the given locale values, so the dialog text is
 * resolved under them instead of under the surrounding composition's locals.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue

/** Renders the shared dialog text under the given locale providers. */
internal class ChatsScreenLocaleContent(
    private val localeProviders: Array<ProvidedValue<*>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every provided value in the array is spread in. An empty array renders the body
        // unchanged.
        CompositionLocalProvider(
            *localeProviders,
            content = ChatsScreenSlots.wipeDialogBody,
        )
    }
}
