/*
 * Draws the icon and label of the create-group button, both tinted with the theme's teal colour.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * The RowScope receiver limits calls to row content, such as a button's content lambda, where the
 * icon, the 8dp gap and the label sit side by side.
 */
@Composable
internal fun RowScope.CreateGroupButtonContent(colors: AppColors) {
    // The description is null because the label next to the icon already names the action.
    Icon(
        imageVector = Icons.Default.GroupAdd,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.teal,
    )
    Spacer(Modifier.width(8.dp))
    Text(
        stringResource(R.string.chats_menu_create_group),
        color = colors.teal,
    )
}
