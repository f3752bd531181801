package ru.selnenor.ui.wallpaper

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Top bar title of the wallpaper screen: this chat's wallpaper, or the one for all chats. */
@Composable
internal fun WallpaperTitle(colors: AppColors, state: WallpaperUiState) {
    Text(
        text = stringResource(
            if (state.isPerChat) R.string.screen_wallpaper_chat_title else R.string.settings_chats_wallpaper_title,
        ),
        color = colors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
