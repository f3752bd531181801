package ru.selnenor.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.ui.theme.AppColors

/** Magnifier at the start of the chat search field; decorative, so it has no description. */
@Composable
internal fun SearchLeadingIcon(appColors: AppColors) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = appColors.textHint,
    )
}
