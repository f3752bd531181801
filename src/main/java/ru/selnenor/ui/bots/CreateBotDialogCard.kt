/*
 * Draws the create-bot dialog as a full-width card with rounded corners and passes every input,
 * unchanged, to CreateBotDialogCardContent, which draws what goes inside the card. The card itself
 * reads only colors. The other values, the four MutableState holders and the callbacks pass
 * straight through, so edits made through those holders are seen by whoever created them.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.ui.theme.AppColors

/**
 * Holds the dialog's inputs for one composition. Plain values such as isCreating and isValid are
 * fixed for each instance, while the MutableState fields stay live because the caller shares the
 * same holder objects.
 */
internal class CreateBotDialogCard(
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
        // The 24.dp horizontal padding keeps the full-width card inset from both screen edges.
        Card(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp),
    shape = RoundedCornerShape(24.dp),
    colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant)
) {
    CreateBotDialogCardContent(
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
    )
}
    }
}
