package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the translate-all toggle, tinted with the primary colour while translation is
 * on.
 */
@Composable
internal fun TranslateAllItemIcon(translateAllActive: Boolean, colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.Translate,
        contentDescription = null,
        tint = if (translateAllActive) colors.primary else colors.textPrimary,
    )
}
