/*
 * Draws a 20 dp close icon tinted with the theme's hint colour. It has a content description from
 * string resources, so accessibility services can announce it.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

@Composable
private fun AddToRoomDialogCloseIcon(colors: AppColors) {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.action_close),
        modifier = Modifier.size(20.dp),
        tint = colors.textHint
    )
}
