/*
 * Draws the permission wizard's warning exit-button label in the theme's error color, which sets
 * it apart from the primary-colored back label. The RowScope argument goes unused.
 */
package ru.selnenor.ui.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class PermissionWizardExitButtonLabel(
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.perm_wizard_warn_exit), color = colors.error)
    }
}
