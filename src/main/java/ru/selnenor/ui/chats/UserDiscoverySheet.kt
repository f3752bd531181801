/*
 * Builds the app's user discovery sheet by turning the current app theme into a
 * UserDiscoveryColors set and handing rendering to the shared sheet composable in the chat UI
 * module. State comes down from the view model's uiState, which is collected as Compose state.
 * User actions go back up through view model method references. Dismissal first clears the view
 * model, then calls the caller's onDismiss.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.chat.ui.theme.UserDiscoveryColors
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun UserDiscoverySheet(
    onDismiss: () -> Unit,
    onOpenChat: (String, String) -> Unit,
    model: UserDiscoveryViewModel = hiltViewModel(),
) {
    val appColors = LocalAppColors.current
    // Keyed on appColors, so the color set is rebuilt only when the theme object changes; text on
    // the accent color is fixed to white.
    val colors = remember(appColors) {
        UserDiscoveryColors(
            sheetBg = appColors.surfaceVariant,
            cardBg = appColors.cardBg,
            textPrimary = appColors.textPrimary,
            textSecondary = appColors.textSecondary,
            accent = appColors.primary,
            textOnAccent = Color.White,
            divider = appColors.divider,
            error = appColors.error,
            warning = appColors.warning,
            success = appColors.success,
        )
    }
    val state by model.uiState.collectAsState()
    // Delegates to the shared discovery sheet from the chat UI module.
    ru.selnenor.chat.ui.components.UserDiscoverySheet(
        state = state,
        colors = colors,
        onQueryChanged = remember(model) { model::onQueryChanged },
        onSearch = remember(model) { model::search },
        onDismiss = remember(model, onDismiss) {
            {
                // Clearing comes first so the view model's query and results are reset even if the
                // caller removes the sheet inside onDismiss.
                model.clear()
                onDismiss()
            }
        },
        onUserClick = remember(model) { model::openChatWithUser },
        onNavigateConsumed = remember(model) { model::consumeNavigate },
        onOpenChat = onOpenChat,
    )
}
