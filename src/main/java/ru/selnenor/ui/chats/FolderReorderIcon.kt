package ru.selnenor.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Back arrow of the folder reorder screen; the surrounding IconButton closes the screen. */
@Composable
internal fun FolderReorderIcon(colors: AppColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
        tint = colors.textPrimary,
    )
}
