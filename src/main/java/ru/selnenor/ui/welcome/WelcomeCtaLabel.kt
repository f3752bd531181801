/*
 * Draws one resource-localized text line in 16sp semibold type. Being a RowScope extension, it can
 * only be called inside Row-like content, such as a Material button's content lambda.
 */
package ru.selnenor.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R

// Label content of the welcome screen's call-to-action button.
@Composable
internal fun RowScope.WelcomeCtaLabel() {
    Text(
        text = stringResource(R.string.welcome_cta),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
