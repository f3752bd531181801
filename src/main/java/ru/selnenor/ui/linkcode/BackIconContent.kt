/*
 * Draws the back arrow for the top bar's navigation button. It is tinted with the theme's primary
 * text color and carries a localized description for accessibility.
 */
package ru.selnenor.ui.linkcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class BackIconContent(
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = colors.textPrimary,
        )
    }
}
