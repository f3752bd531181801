/*
 * Two RowScope labels for an upsell prompt's confirm and dismiss actions, each showing one
 * localized string.
 */
package ru.selnenor.ui.premium

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

@Composable
fun RowScope.PremiumUpsellGoLabel() {
    Text(stringResource(R.string.premium_upsell_go))
}

@Composable
fun RowScope.PremiumUpsellCancelLabel() {
    // Reuses the shared cancel action string.
    Text(stringResource(R.string.action_cancel))
}
