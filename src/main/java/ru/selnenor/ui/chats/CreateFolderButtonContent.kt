/*
 * Draws the inner content of a create-folder button: a 16 dp add icon, a 4 dp gap and a 12 sp
 * medium-weight label, with the icon and label both tinted with the theme's gradientStart color.
 * It emits the three children without a layout of its own, so the caller's container decides how
 * they are arranged.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

@Composable
internal fun CreateFolderButtonContent(colors: AppColors) {
    // contentDescription is null because the label next to the icon already names the action for
    // accessibility services.
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.gradientStart
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = stringResource(R.string.chats_create_folder),
        color = colors.gradientStart,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
