/*
 * Draws one clickable settings row from optional parts: the icon box, subtitle, value text and
 * chevron are each composed only when their parameter asks for them, so the row holds just what
 * the caller passes. The whole row is the click target, and its minimum height grows when a
 * subtitle is present. A badge colour is not drawn as given but goes through the theme's
 * settingsBadge mapping first.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.settingsBadge

/**
 * One tappable row of a [SettingsGroup]: an optional coloured icon badge, the [title] with an
 * optional [subtitle], an optional trailing [value] and a chevron. [titleColor] overrides the
 * title colour (e.g. the error colour for destructive rows).
 */
@Composable
fun SettingsNavRow(
    title: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    badgeColor: Color? = null,
    subtitle: String? = null,
    value: String? = null,
    titleColor: Color? = null,
    showChevron: Boolean = true,
    enabled: Boolean = true,
) {
    val colors = LocalAppColors.current
    // clickable comes before padding, so the ripple and touch area cover the padded edges too;
    // heightIn only sets a floor, so a title wrapping to two lines can still make the row taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = if (subtitle != null) Dimens.rowHeightDouble else Dimens.rowHeightSingle)
            .padding(horizontal = Dimens.rowPadH, vertical = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // A null badgeColor gives a null badge, and the icon then sits on a transparent box in
            // the secondary text colour at the row icon size; with a badge it becomes a white 18
            // dp icon on a coloured rounded square.
            val badge = badgeColor?.let { colors.settingsBadge(it) }
            Box(
                modifier = Modifier
                    .size(Dimens.rowIconBadge)
                    .background(badge ?: Color.Transparent, RoundedCornerShape(Dimens.cornerSmall)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = if (badge != null) Color.White else colors.textSecondary,
                    modifier = Modifier.size(if (badge != null) 18.dp else Dimens.rowIconSize),
                )
            }
            Spacer(Modifier.width(Dimens.rowIconGap))
        }
        // weight(1f) gives the text column all the width left after the icon, value and chevron,
        // so a long title wraps to two lines and then ellipsizes instead of pushing the trailing
        // items off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = titleColor ?: colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(text = subtitle, color = colors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The spacer is added only together with the value, so a row without a value has no extra
        // gap before the chevron; the value is capped at one line.
        if (value != null) {
            Spacer(Modifier.width(Dimens.space8))
            Text(text = value, color = colors.textSecondary, fontSize = 14.sp, maxLines = 1)
        }
        if (showChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textHint,
            )
        }
    }
}
