/*
 * Shows the chat notification switches and keeps them in sync with the stored settings. The screen
 * reads a snapshot from NotificationPrefsEditor once, holds it in Compose state, and replaces it
 * with the snapshot each setter returns. That refresh is what moves a switch after a tap. The
 * sound and vibration setters also bump the notification channel version. The two rows at the
 * bottom only navigate, to the push transport page and to the permission wizard.
 */
package ru.selnenor.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/**
 * Chat notification settings: notifications for private chats and for groups, message preview,
 * sound and vibration (stored through [NotificationPrefsEditor], read by the push layer), plus the
 * push transport page ([onOpenTransport]) and the permission wizard ([onOpenPermissions]).
 */
@Composable
fun SettingsNotificationsScreen(
    onBack: () -> Unit,
    onOpenTransport: () -> Unit,
    onOpenPermissions: () -> Unit,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // remember has no keys, so storage is read only the first time the screen enters composition.
    // A change written elsewhere while the screen is shown does not appear until the screen is
    // composed afresh.
    var prefs by remember { mutableStateOf(NotificationPrefsEditor.read(context)) }
    // These two labels are resolved once and reused as the subtitle of every on/off switch.
    val on = stringResource(R.string.notif_settings_state_on)
    val off = stringResource(R.string.notif_settings_state_off)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_notifications_title), onBack = onBack)

        SettingsSectionHeader(stringResource(R.string.notif_settings_messages_section))
        SettingsGroup {
            // Each setter commits its write synchronously inside the tap handler and then returns
            // a fresh snapshot. Assigning that snapshot to prefs recomposes the screen, so the
            // switch reflects what was actually stored.
            SettingsSwitchRow(
                title = stringResource(R.string.notif_settings_dm_title),
                subtitle = if (prefs.dmEnabled) on else off,
                checked = prefs.dmEnabled,
                onCheckedChange = { prefs = NotificationPrefsEditor.setDmEnabled(context, it) },
            )
            SettingsDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.notif_settings_groups_title),
                subtitle = if (prefs.groupsEnabled) on else off,
                checked = prefs.groupsEnabled,
                onCheckedChange = { prefs = NotificationPrefsEditor.setGroupsEnabled(context, it) },
            )
            SettingsDivider()
            // The preview row keeps a fixed subtitle instead of the on/off label.
            SettingsSwitchRow(
                title = stringResource(R.string.notif_settings_preview_title),
                subtitle = stringResource(R.string.notif_settings_preview_subtitle),
                checked = prefs.showPreview,
                onCheckedChange = { prefs = NotificationPrefsEditor.setShowPreview(context, it) },
            )
        }

        SettingsSectionHeader(stringResource(R.string.notif_settings_sound_section))
        SettingsGroup {
            // Every toggle of sound or vibration raises the channel version by one, so switching
            // sound off and back on takes a version of 3 to 5.
            SettingsSwitchRow(
                title = stringResource(R.string.notif_settings_sound_title),
                subtitle = if (prefs.soundEnabled) on else off,
                checked = prefs.soundEnabled,
                onCheckedChange = { prefs = NotificationPrefsEditor.setSoundEnabled(context, it) },
            )
            SettingsDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.notif_settings_vibration_title),
                subtitle = if (prefs.vibrationEnabled) on else off,
                checked = prefs.vibrationEnabled,
                onCheckedChange = { prefs = NotificationPrefsEditor.setVibrationEnabled(context, it) },
            )
        }
        // The note sits directly under the sound and vibration group, outside the card.
        Text(
            stringResource(R.string.notif_settings_channel_note),
            modifier = Modifier.padding(start = Dimens.screenPadH, top = Dimens.space8, end = Dimens.screenPadH),
            color = colors.textHint,
            fontSize = 13.sp,
        )

        SettingsSectionHeader(stringResource(R.string.notif_settings_delivery_section))
        SettingsGroup {
            // Both delivery rows only navigate and store nothing themselves.
            SettingsNavRow(
                title = stringResource(R.string.notif_settings_transport_title),
                subtitle = stringResource(R.string.settings_reliability_title),
                icon = Icons.Default.Sync,
                badgeColor = SettingsBadge.Notifications,
                onClick = onOpenTransport,
            )
            SettingsDivider()
            SettingsNavRow(
                title = stringResource(R.string.settings_search_notif_permissions),
                icon = Icons.Default.Security,
                badgeColor = SettingsBadge.Notifications,
                onClick = onOpenPermissions,
            )
        }
        Spacer(Modifier.height(Dimens.space24))
    }
}
