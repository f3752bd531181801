/*
 * Supplies the row content for the button that requests a new link code: a refresh icon, an 8 dp
 * gap and a bold label, all in the theme's primary text color. It takes RowScope as a plain
 * parameter, so an instance can be passed directly as a button's row content lambda.
 */
package ru.selnenor.ui.linkcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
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

/** Содержимое кнопки генерации нового кода: иконка обновления и подпись. */
internal class CodeDisplayRefreshContent(
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // No content description is needed, since the label beside it already names the action.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = colors.textPrimary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.linkcode_generate_new),
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
