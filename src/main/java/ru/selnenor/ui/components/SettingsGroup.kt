/*
 * Lays settings rows out as one full-width card with the screen's side inset, rounded corners and
 * the card background; the caller's rows and dividers are composed straight into the column.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/** A card of settings rows, separated by [SettingsDivider]s and titled by a [SettingsSectionHeader]. */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here: padding comes before clip so the inset stays outside the rounded shape,
    // and clip comes before background so the fill is cut to the corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenPadH)
            .clip(RoundedCornerShape(Dimens.groupCorner))
            .background(LocalAppColors.current.cardBg),
        content = content,
    )
}
