/*
 * Shows the localized "next" string as semibold 16sp text, and can be called only from inside a
 * RowScope content lambda.
 */
package ru.selnenor.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R

/**
 * The RowScope receiver only limits where this can be called; the body uses no RowScope members.
 */
@Composable
fun RowScope.NextButtonLabel() {
    Text(
        stringResource(R.string.action_next),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
