/*
 * Renders a localized retry caption as 16sp semibold text.
 */
package ru.selnenor.ui.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R

@Composable
fun RowScope.PermissionWizardRetryLabel() {
    Text(
        text = stringResource(R.string.perm_wizard_retry),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
