/*
 * Maps app theme colors to the shared screen's color set, collects the view model's state and
 * passes it with handlers to the shared screen; the forward handler closes over the room and
 * message ids it will send.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.chat.ui.theme.ForwardPickerColors
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Тонкая обёртка над общим [ru.selnenor.chat.ui.screen.ForwardPickerScreen].
 * Берёт цвета из [LocalAppColors], получает ViewModel через Hilt и связывает
 * обработчики экрана с ViewModel и колбэками.
 */
@Composable
fun ForwardPickerScreen(
    sourceRoomId: String,
    messageIds: List<String>,
    onClose: () -> Unit,
    onForwardDone: () -> Unit,
    model: ForwardPickerViewModel = hiltViewModel(),
) {
    val themed = LocalAppColors.current
    // Keyed on the theme object, so the color set is rebuilt only when the theme changes.
    val colors = remember(themed) {
        ForwardPickerColors(
            background = themed.scaffold,
            surface = themed.surfaceVariant,
            textPrimary = themed.textPrimary,
            textSecondary = themed.textSecondary,
            textHint = themed.textHint,
            accent = themed.primary,
            sendAccent = themed.teal,
            textOnAccent = themed.textOnAccent,
        )
    }
    val state by model.uiState.collectAsState()
    // Remembering the method references keeps the same handler instances across recompositions
    // while the model stays the same.
    val setSearchLambda = remember(model) { model::setSearch }
    val toggleRoomLambda = remember(model) { model::toggleRoom }
    // The ids are keys too; without them the lambda would keep forwarding the ids it first
    // captured.
    val forwardLambda: () -> Unit = remember(model, sourceRoomId, messageIds) {
        { model.forward(sourceRoomId, messageIds) }
    }
    // The name is qualified because an unqualified call would resolve to this same-named function
    // and recurse.
    ru.selnenor.chat.ui.screen.ForwardPickerScreen(
        state = state,
        sourceRoomId = sourceRoomId,
        selectedMessageCount = messageIds.size,
        colors = colors,
        onSearch = setSearchLambda,
        onToggleRoom = toggleRoomLambda,
        onForward = forwardLambda,
        onClose = onClose,
        onForwardDone = onForwardDone,
    )
}
