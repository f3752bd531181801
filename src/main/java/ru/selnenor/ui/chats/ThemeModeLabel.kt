package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.data.ThemeMode

/** Menu label for switching to [mode]: the night mode for DARK, the warm mode otherwise. */
@Composable
internal fun themeModeLabel(mode: ThemeMode): String =
    if (mode == ThemeMode.DARK) {
        stringResource(R.string.chats_menu_night_mode)
    } else {
        stringResource(R.string.chats_menu_warm_mode)
    }
