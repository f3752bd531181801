/*
 * Draws a 20 dp close icon in the theme's hint color, labelled with a localized string for
 * accessibility. Because it implements a composable function type, an instance can be passed
 * directly wherever icon content is expected.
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

internal class CloseIconContent(private val colors: AppColors) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.action_close),
            modifier           = Modifier.size(20.dp),
            tint               = colors.textHint,
        )
    }
}
