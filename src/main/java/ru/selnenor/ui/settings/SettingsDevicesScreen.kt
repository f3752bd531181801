/*
 * Renders the Devices settings screen from the view model's uiState: an optional row for the
 * current session, the other sessions with a bulk-revoke action, a hint when there are none, and
 * an error line. Two pieces of local state, the session chosen for revoke and a revoke-all flag,
 * each open a ConfirmDialog. Only the dialog's confirm callback calls revoke or revokeOthers on
 * the model, and both dialog buttons then close the dialog. Each row's text comes from three
 * helpers that build a title, an app label and a place/last-seen line from DeviceSessionDto
 * fields, falling back step by step when fields are blank.
 */
package ru.selnenor.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.api.DeviceSessionDto
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/** Destructive colour for revoke actions. */
val DestructiveRed: Color = Color(0xFFEF4444)

/**
 * Settings → Devices: lists the current device session and the other active
 * sessions, and offers per-session and bulk revoke, each behind a confirm dialog.
 */
@Composable
fun SettingsDevicesScreen(
    onBack: () -> Unit,
    model: DevicesViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // collectAsState recomposes the screen each time the model emits a new state, so the sections
    // below always reflect the latest list, flags and error.
    val state by model.uiState.collectAsState()
    // Holds the session whose confirm dialog is open, and null means no single-revoke dialog is
    // shown.
    var revokeTarget by remember { mutableStateOf<DeviceSessionDto?>(null) }
    var confirmRevokeAll by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(
            title = stringResource(R.string.settings_hub_devices_title),
            onBack = onBack,
        )

        // ---- This device ----
        state.current?.let { current ->
            SettingsSectionHeader(stringResource(R.string.settings_devices_this_device))
            // The current session is passed a null onClick, so its row has no click handling and
            // cannot be revoked from this screen.
            SettingsGroup {
                DeviceRow(current, isCurrent = true, onClick = null)
            }
        }

        // ---- Active sessions ----
        if (state.others.isNotEmpty()) {
            SettingsSectionHeader(stringResource(R.string.settings_devices_active_sessions))
            // Bulk revoke of every other session.
            SettingsGroup {
                // The click only opens the confirm dialog, and it is disabled while isRevoking so
                // no second bulk request can be started from here mid-revoke.
                Text(
                    stringResource(R.string.settings_devices_revoke_all_title),
                    color = DestructiveRed,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !state.isRevoking) { confirmRevokeAll = true }
                        .padding(horizontal = Dimens.rowPadH, vertical = 14.dp),
                )
            }
            SettingsGroup(Modifier.padding(top = 12.dp)) {
                // A divider is drawn only before rows after the first, so one session gives no
                // divider and three sessions give two.
                state.others.forEachIndexed { index, device ->
                    if (index > 0) SettingsDivider()
                    // While isRevoking the callback is null, which makes DeviceRow skip its
                    // clickable modifier entirely, so rows neither react nor show a ripple.
                    DeviceRow(
                        device = device,
                        isCurrent = false,
                        onClick = if (state.isRevoking) null else { { revokeTarget = device } },
                    )
                }
            }
            Text(
                stringResource(R.string.settings_devices_tap_hint),
                color = colors.textHint,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = Dimens.screenPadH, top = 8.dp, end = Dimens.screenPadH),
            )
        } else if (!state.isLoading) {
            // This branch runs only when there are no other sessions and loading has finished, so
            // an empty list during the first load does not claim that this is the only device.
            Text(
                stringResource(R.string.settings_devices_only_this),
                color = colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(start = Dimens.screenPadH, top = 16.dp, end = Dimens.screenPadH),
            )
        }

        // ---- Error ----
        state.error?.let { error ->
            val text = when (error) {
                is DevicesError.LoadFailed -> stringResource(R.string.settings_devices_error_load, error.code)
                // The when has no else branch: LoadFailed carries a code that is formatted into
                // its message, and the remaining cases map to fixed strings.
                DevicesError.NoNetwork -> stringResource(R.string.settings_devices_error_network)
                DevicesError.RevokeFailed -> stringResource(R.string.settings_devices_error_revoke)
                DevicesError.RevokeOthersFailed -> stringResource(R.string.settings_devices_error_revoke_all)
            }
            // The error line is placed after whichever sections are present, so it appears whether
            // or not any session rows were drawn.
            Text(
                text,
                color = DestructiveRed,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = Dimens.screenPadH, top = 16.dp, end = Dimens.screenPadH),
            )
        }

        Spacer(Modifier.height(24.dp))
    }

    // ---- Revoke one session ----
    revokeTarget?.let { device ->
        val context = LocalContext.current
        // Confirming passes the session's device_id to the model and clears revokeTarget, while
        // dismissing only clears it without touching the model.
        ConfirmDialog(
            title = stringResource(R.string.settings_devices_revoke_title),
            body = stringResource(R.string.settings_devices_revoke_body, deviceTitle(context, device)),
            confirmLabel = stringResource(R.string.settings_devices_revoke_confirm),
            onConfirm = { model.revoke(device.device_id); revokeTarget = null },
            onDismiss = { revokeTarget = null },
        )
    }

    // ---- Revoke all other sessions ----
    if (confirmRevokeAll) {
        // Like the single-revoke dialog, but confirming calls revokeOthers with no argument and
        // then resets the flag.
        ConfirmDialog(
            title = stringResource(R.string.settings_devices_revoke_all_title),
            body = stringResource(R.string.settings_devices_revoke_all_body),
            confirmLabel = stringResource(R.string.settings_devices_revoke_all_confirm),
            onConfirm = { model.revokeOthers(); confirmRevokeAll = false },
            onDismiss = { confirmRevokeAll = false },
        )
    }
}

/**
 * Draws one session row: the icon is tinted primary for the current device, and three one-line
 * texts that ellipsize on overflow follow. The clickable modifier is added through then only when
 * onClick is non-null, so a null callback leaves the row inert.
 */
@Composable
private fun DeviceRow(device: DeviceSessionDto, isCurrent: Boolean, onClick: (() -> Unit)?) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = Dimens.rowHeightDouble)
            .padding(horizontal = Dimens.rowPadH, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.PhoneAndroid,
            contentDescription = null,
            tint = if (isCurrent) colors.primary else colors.textSecondary,
            modifier = Modifier.size(Dimens.rowIconSize),
        )
        Spacer(Modifier.width(Dimens.rowIconGap))
        // weight(1f) gives the text column the width left after the icon and gap, so long titles
        // are cut with an ellipsis instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(
                deviceTitle(context, device),
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                appLabel(device),
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                secondaryLine(context, device, isCurrent),
                color = if (isCurrent) colors.primary else colors.textHint,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shared confirm dialog for both revoke flows. Each slot is wrapped in CompositionLocalProvider
 * with the same provider array, which is computed once per composition of the dialog. Back or an
 * outside tap triggers onDismissRequest, which runs the same onDismiss as the Cancel button.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onConfirm) { Text(confirmLabel, color = DestructiveRed) }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = colors.textHint) }
            }
        },
        title = { CompositionLocalProvider(*localeProviders) { Text(title, color = colors.textPrimary) } },
        text = { CompositionLocalProvider(*localeProviders) { Text(body, color = colors.textSecondary) } },
        containerColor = colors.surfaceVariant,
    )
}

// --- Display helpers ---

/** The UI locale from the resources configuration, falling back to the system default. */
private fun uiLocale(context: Context): Locale =
    ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

/**
 * A non-blank device_model always wins. Otherwise the platform is matched case-insensitively:
 * "IOS" gives "iOS", an empty platform gives the generic device string, and an unknown value such
 * as "web" is shown as "Web" with only its first letter uppercased.
 */
private fun deviceTitle(context: Context, device: DeviceSessionDto): String {
    if (device.device_model.isNotBlank()) return device.device_model
    return when (device.platform.lowercase(Locale.ROOT)) {
        "android" -> "Android"
        "ios" -> "iOS"
        "" -> context.getString(R.string.settings_devices_generic_device)
        else -> device.platform.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
}

private fun appLabel(device: DeviceSessionDto): String {
    // The variant check ignores case, so "Child" and "CHILD" both pick the child app name.
    val name = if (device.app_variant.equals("child", ignoreCase = true)) "Всемье Ребёнок" else "Всемье"
    // The version is appended after a space only when non-blank, so a blank version yields the
    // bare name.
    return if (device.app_version.isNotBlank()) "$name ${device.app_version}" else name
}

private fun secondaryLine(context: Context, device: DeviceSessionDto, isCurrent: Boolean): String {
    // City and country are joined, dropping blank parts, with last_ip used only when both are
    // blank. For example, city "Kazan" with a blank country gives "Kazan".
    val place = listOf(device.geo_city, device.geo_country)
        .filter { it.isNotBlank() }
        .joinToString(", ")
        .ifBlank { device.last_ip }
    // The current device always shows the online string instead of a relative time computed from
    // last_seen_at.
    val lastSeen = if (isCurrent) context.getString(R.string.settings_devices_online) else relativeLastSeen(context, device.last_seen_at)
    // Blank parts are dropped before joining with " · ", and if place and last-seen are both empty
    // the line becomes "—".
    return listOf(place, lastSeen).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }
}

private fun relativeLastSeen(context: Context, iso: String): String {
    // A blank timestamp gives an empty string, which secondaryLine then filters out.
    if (iso.isBlank()) return ""
    // Any parse or formatting exception is caught and returns an empty string, so a malformed
    // timestamp simply drops the last-seen part of the row.
    return try {
        val instant = Instant.parse(iso)
        // Clamping to zero makes a timestamp ahead of the device clock count as just seen instead
        // of producing a negative age.
        val delta = (Instant.now().epochSecond - instant.epochSecond).coerceAtLeast(0)
        when {
            // Thresholds are in seconds and counts are truncated: 150 s gives 2 minutes and 5400 s
            // gives 1 hour. Because anything under 90 s reads as now, the minutes branch never
            // shows zero.
            delta < 90 -> context.getString(R.string.settings_devices_seen_now)
            delta < 3_600 -> context.getString(R.string.settings_devices_seen_minutes, (delta / 60).toInt())
            delta < 86_400 -> context.getString(R.string.settings_devices_seen_hours, (delta / 3_600).toInt())
            // 604800 s is seven days, so 3 days ago reads as 3. Anything older falls through to an
            // absolute date like "5 Mar", formatted with the UI locale and the system time zone.
            delta < 604_800 -> context.getString(R.string.settings_devices_seen_days, (delta / 86_400).toInt())
            else -> DateTimeFormatter.ofPattern("d MMM yyyy", uiLocale(context)).format(instant.atZone(ZoneId.systemDefault()))
        }
    } catch (e: Exception) {
        ""
    }
}
