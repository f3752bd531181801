/*
 * Renders the OK action label in the theme's primary color. Content extends RowScope, so it can
 * only be called inside a Row-like layout.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

private class ChatDetailOkButtonText(
    private val colors: AppColors,
) {
    @Composable
    fun RowScope.Content() {
        Text(stringResource(R.string.action_ok), color = colors.primary)
    }
}
