package ru.selnenor.ui.bots

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.ui.theme.AppColors

/**
 * Body of the create-bot card: the form while [createdBot] is null, then the created bot's token
 * with the copy and open-chat actions. The field states are the caller's own, so what is typed
 * here is what the caller validates; a blank [error] shows no server error line.
 */
@Composable
internal fun ColumnScope.CreateBotDialogCardContent(
    colors: AppColors,
    isCreating: Boolean,
    onDismiss: () -> Unit,
    createdBot: BotInfo?,
    clipboardManager: ClipboardManager,
    context: Context,
    onOpenChat: (BotInfo) -> Unit,
    usernameError: String?,
    nameError: String?,
    error: String,
    usernameState: MutableState<String>,
    usernameTouchedState: MutableState<Boolean>,
    nameState: MutableState<String>,
    nameTouchedState: MutableState<Boolean>,
    isValid: Boolean,
    onCreate: (String, String) -> Unit,
) {
    val content = remember(
        colors, isCreating, onDismiss, createdBot, clipboardManager, context, onOpenChat,
        usernameError, nameError, error, usernameState, usernameTouchedState, nameState,
        nameTouchedState, isValid, onCreate,
    ) {
        CreateBotDialogContent(
            colors = colors,
            isCreating = isCreating,
            onDismiss = onDismiss,
            createdBot = createdBot,
            clipboardManager = clipboardManager,
            context = context,
            onOpenChat = onOpenChat,
            usernameError = usernameError,
            nameError = nameError,
            error = error.ifBlank { null },
            username = usernameState,
            usernameTouched = usernameTouchedState,
            name = nameState,
            nameTouched = nameTouchedState,
            isValid = isValid,
            onCreate = onCreate,
        )
    }
    with(content) { Content() }
}
