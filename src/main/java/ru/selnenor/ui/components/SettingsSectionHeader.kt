/*
 * Renders a group title in upper case, 13 sp medium weight, in the secondary colour. Its start
 * padding adds the row padding to the screen padding, so the header lines up with where row
 * content starts inside the card below it.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/** The title above a [SettingsGroup]. */
@Composable
fun SettingsSectionHeader(title: String) {
    Text(
        text = title.uppercase(),
        color = LocalAppColors.current.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(
            start = Dimens.screenPadH + Dimens.rowPadH,
            top = Dimens.sectionHeaderPadTop,
            end = Dimens.screenPadH,
            bottom = Dimens.sectionHeaderPadBottom,
        ),
    )
}
