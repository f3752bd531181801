/*
 * Draws a back-arrow icon tinted with the theme's primary text color and labelled with a localized
 * string for accessibility. Because it implements a composable function type, an instance can be
 * passed directly as slot content.
 */
package ru.selnenor.ui.bots

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class BackIconContent(private val colors: AppColors) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint               = colors.textPrimary,
        )
    }
}
