/*
 * Draws a back-arrow icon tinted with the theme's primary text colour and labelled with a
 * localized accessibility description.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
private fun UserProfileBackIcon(colors: ChatUiColors) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.chat_action_back),
        tint = colors.textPrimary,
    )
}
