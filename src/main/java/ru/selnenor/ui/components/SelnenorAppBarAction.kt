/*
 * Draws one icon button whose icon is tinted with textPrimary, the same colour SelnenorTopAppBar
 * gives its back arrow and title.
 */
package ru.selnenor.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import ru.selnenor.ui.theme.LocalAppColors

/** One icon button among a [SelnenorTopAppBar]'s actions. */
@Composable
fun SelnenorAppBarAction(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(imageVector = icon, contentDescription = contentDescription, tint = LocalAppColors.current.textPrimary)
    }
}
