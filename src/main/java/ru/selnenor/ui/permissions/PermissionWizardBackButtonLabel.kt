/*
 * Draws the permission wizard's warning back-button label in the theme's primary color. The
 * RowScope argument goes unused, so the label fits any button content slot.
 */
package ru.selnenor.ui.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class PermissionWizardBackButtonLabel(
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.perm_wizard_warn_back), color = colors.primary)
    }
}
