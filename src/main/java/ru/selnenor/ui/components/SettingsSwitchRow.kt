/*
 * Draws a settings row whose trailing control is a Switch, using the same icon-badge, title and
 * subtitle layout as the navigation row. The row owns the toggle, not the switch: toggleable on
 * the row reports the new value, and the switch only mirrors checked. The caller keeps the state,
 * so the switch moves only when the caller passes a new checked.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.settingsBadge

/**
 * A [SettingsGroup] row with a switch at its end. The whole row toggles [checked]; a disabled row
 * shows its state but ignores taps.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    badgeColor: Color? = null,
    enabled: Boolean = true,
) {
    val colors = LocalAppColors.current
    // toggleable with Role.Switch presents the row as a single switch and calls onCheckedChange
    // with the opposite of checked; for example, a tap on an off row sends true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .heightIn(min = if (subtitle != null) Dimens.rowHeightDouble else Dimens.rowHeightSingle)
            .padding(horizontal = Dimens.rowPadH, vertical = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // A non-null badgeColor is mapped through settingsBadge and gets a white 18 dp icon;
            // without one the icon uses the secondary text colour at the row icon size on a
            // transparent box.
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
        // Unlike the navigation row, the title and subtitle have no line limit here, so long text
        // wraps freely and grows the row past its minimum height.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) {
                Text(text = subtitle, color = colors.textSecondary, fontSize = 13.sp)
            }
        }
        // The fixed gap keeps the switch off text that the weighted column stretches right up to
        // it.
        Spacer(Modifier.width(Dimens.space8))
        // The row handles the toggle, so the switch itself passes no click handler.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.textOnAccent,
                checkedTrackColor = colors.primary,
                uncheckedThumbColor = colors.textHint,
                uncheckedTrackColor = colors.surfaceVariant,
                uncheckedBorderColor = colors.outline,
            ),
        )
    }
}
