/*
 * Holds a composable row-content lambda that shows the localized remove action label as text.
 */
package ru.selnenor.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_remove))
}
