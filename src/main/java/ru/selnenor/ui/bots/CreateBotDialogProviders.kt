/*
 * Installs the given composition-local values and then composes the create-bot dialog card inside
 * them, so the card and everything it draws read those locals. All other inputs pass to
 * CreateBotDialogCard unchanged.
 */
package ru.selnenor.ui.bots

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.ui.theme.AppColors

internal class CreateBotDialogProviders(
    private val localeProviders: kotlin.Array<androidx.compose.runtime.ProvidedValue<*>>,
    private val colors: AppColors,
    private val isCreating: Boolean,
    private val onDismiss: () -> Unit,
    private val createdBot: BotInfo?,
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    private val context: android.content.Context,
    private val onOpenChat: (BotInfo) -> Unit,
    private val usernameError: String?,
    private val nameError: String?,
    private val error: String,
    private val usernameState: androidx.compose.runtime.MutableState<String>,
    private val usernameTouchedState: androidx.compose.runtime.MutableState<Boolean>,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val nameTouchedState: androidx.compose.runtime.MutableState<Boolean>,
    private val isValid: Boolean,
    private val onCreate: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The array is spread as varargs. Because the card is built inside this block, every local
        // provided here applies to the card's whole subtree, while locals that are not provided
        // keep the values of the surrounding composition.
        CompositionLocalProvider(
        *localeProviders
    ) {
        // A new card object is built each time this block runs. It keeps nothing beyond its
        // constructor values, so rebuilding it drops no dialog state; that state lives in the
        // shared MutableState holders.
        CreateBotDialogCard(
            colors = colors,
            isCreating = isCreating,
            onDismiss = onDismiss,
            createdBot = createdBot,
            clipboardManager = clipboardManager,
            context = context,
            onOpenChat = onOpenChat,
            usernameError = usernameError,
            nameError = nameError,
            error = error,
            usernameState = usernameState,
            usernameTouchedState = usernameTouchedState,
            nameState = nameState,
            nameTouchedState = nameTouchedState,
            isValid = isValid,
            onCreate = onCreate
        ).invoke()
    }
    }
}
