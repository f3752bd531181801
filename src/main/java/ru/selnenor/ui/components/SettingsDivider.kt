package ru.selnenor.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/** The hairline between two rows of a [SettingsGroup], inset past the row's icon. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = Dimens.rowPadH + Dimens.rowIconSize + Dimens.rowIconGap),
        thickness = 0.5.dp,
        color = LocalAppColors.current.divider,
    )
}
