/*
 * Draws the header's back arrow as a class that implements the composable function type, so it can
 * stand in for a composable lambda; the icon mirrors in right-to-left layouts.
 */
package ru.selnenor.ui.calls

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Иконка «назад» в заголовке (явный класс вместо лямбды Compose). */
internal class BackIconContent(private val colors: AppColors) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The accessibility label comes from a string resource, and the tint comes from the
        // theme's primary text color.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = colors.textPrimary,
        )
    }
}
