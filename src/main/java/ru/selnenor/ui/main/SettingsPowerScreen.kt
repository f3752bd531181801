/*
 * Builds the power-saving screen, which keeps the threshold and two option flags in local Compose
 * state. That state is seeded once from the settings helpers and written back through the matching
 * setters on each change. A LaunchedEffect polls the battery level and charging state.
 * computePowerSavingActive combines them with the threshold on every recomposition to decide
 * whether the active-now line shows. The threshold slider moves over indices into
 * POWER_THRESHOLD_STEPS, not over threshold values.
 */
package ru.selnenor.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.settings.POWER_THRESHOLD_STEPS
import ru.selnenor.ui.settings.computePowerSavingActive
import ru.selnenor.ui.settings.getPowerThreshold
import ru.selnenor.ui.settings.isDeviceCharging
import ru.selnenor.ui.settings.isPowerSaveDisableAutoDownload
import ru.selnenor.ui.settings.isPowerSaveDisableTransitions
import ru.selnenor.ui.settings.powerThresholdLabel
import ru.selnenor.ui.settings.readBatteryLevel
import ru.selnenor.ui.settings.setPowerSaveDisableAutoDownload
import ru.selnenor.ui.settings.setPowerSaveDisableTransitions
import ru.selnenor.ui.settings.setPowerThreshold
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Power saving: the battery level at which the app's power saving starts (off, a step of
 * [POWER_THRESHOLD_STEPS], or always), what it turns off (animations, media auto-download), and
 * whether it is active right now. The battery reading refreshes every 30 seconds while shown.
 */
@Composable
fun SettingsPowerScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Remembered without keys, so stored values are read only when the screen enters composition.
    // Changes made elsewhere show up only on the next entry.
    var threshold by remember { mutableStateOf(getPowerThreshold(context)) }
    var disableTransitions by remember { mutableStateOf(isPowerSaveDisableTransitions(context)) }
    var disableAutoDownload by remember { mutableStateOf(isPowerSaveDisableAutoDownload(context)) }
    // A negative level is treated below as unknown and shown as a dash.
    var battery by remember { mutableStateOf(BatteryStatus(readBatteryLevel(context), isDeviceCharging(context))) }

    // Keyed on Unit, so the loop starts once per entry and is cancelled when the screen leaves
    // composition. The first refresh comes 30 seconds after the initial reading above.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            battery = BatteryStatus(readBatteryLevel(context), isDeviceCharging(context))
        }
    }
    // Recomputed on each recomposition, so a new threshold or battery reading updates the active
    // line at once.
    val active = computePowerSavingActive(threshold, battery.level, battery.charging)
    // The slider moves over step indices; a stored value off the scale snaps to the nearest step.
    val stepIndex = POWER_THRESHOLD_STEPS.indices.minByOrNull { kotlin.math.abs(POWER_THRESHOLD_STEPS[it] - threshold) } ?: 0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_power_title), onBack = onBack)
        Text(
            stringResource(R.string.settings_power_explanation),
            modifier = Modifier.padding(horizontal = Dimens.screenPadH, vertical = Dimens.space8),
            color = colors.textSecondary,
            fontSize = 14.sp,
        )

        SettingsSectionHeader(stringResource(R.string.settings_power_mode_title))
        SettingsGroup {
            Column(Modifier.padding(horizontal = Dimens.rowPadH, vertical = Dimens.space12)) {
                Text(
                    powerThresholdLabel(context, threshold),
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // valueRange spans indices 0 to size-1, and steps is size-2 because the two ends
                // are not counted. With five entries, for example, the range is 0 to 4 with 3
                // inner steps, giving stops at 0, 1, 2, 3 and 4. The raw float is truncated and
                // clamped to a valid index. The value is stored only when it differs, so dragging
                // within one stop does not rewrite storage.
                Slider(
                    value = stepIndex.toFloat(),
                    onValueChange = { raw ->
                        val next = POWER_THRESHOLD_STEPS[raw.toInt().coerceIn(POWER_THRESHOLD_STEPS.indices)]
                        if (next != threshold) {
                            // Persisted before the local state changes, so the label and the
                            // active line follow the stored value.
                            setPowerThreshold(context, next)
                            threshold = next
                        }
                    },
                    valueRange = 0f..(POWER_THRESHOLD_STEPS.size - 1).toFloat(),
                    steps = (POWER_THRESHOLD_STEPS.size - 2).coerceAtLeast(0),
                    colors = SliderDefaults.colors(thumbColor = colors.primary, activeTrackColor = colors.primary),
                )
                // The weighted spacer pushes the two captions to the ends of the slider.
                Row(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_power_slider_min), color = colors.textHint, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(stringResource(R.string.settings_power_slider_max), color = colors.textHint, fontSize = 12.sp)
                }
            }
            SettingsDivider()
            Column(Modifier.padding(horizontal = Dimens.rowPadH, vertical = Dimens.space12)) {
                // A negative level prints as a dash. The charging suffix is added after a space
                // only while the device is charging.
                val level = if (battery.level >= 0) "${battery.level}%" else "—"
                val charging = if (battery.charging) " ${stringResource(R.string.settings_power_charging_suffix)}" else ""
                Text(
                    "${stringResource(R.string.settings_power_battery_level)}: $level$charging",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
                // The line appears only while computePowerSavingActive reports true, and nothing
                // takes its place otherwise.
                if (active) {
                    Text(stringResource(R.string.settings_power_active_now), color = colors.success, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        SettingsSectionHeader(stringResource(R.string.settings_power_params_section))
        SettingsGroup {
            // Both switches are disabled when the threshold is 0 or less, but keep their stored
            // state. Each toggle writes to storage first and then updates the switch.
            SettingsSwitchRow(
                title = stringResource(R.string.settings_power_disable_animations_title),
                subtitle = stringResource(R.string.settings_power_disable_animations_subtitle),
                checked = disableTransitions,
                enabled = threshold > 0,
                onCheckedChange = { enabled ->
                    setPowerSaveDisableTransitions(context, enabled)
                    disableTransitions = enabled
                },
            )
            SettingsDivider()
            // Same write order and enabling rule as the animations switch above.
            SettingsSwitchRow(
                title = stringResource(R.string.settings_power_disable_autodownload_title),
                subtitle = stringResource(R.string.settings_power_disable_autodownload_subtitle),
                checked = disableAutoDownload,
                enabled = threshold > 0,
                onCheckedChange = { enabled ->
                    setPowerSaveDisableAutoDownload(context, enabled)
                    disableAutoDownload = enabled
                },
            )
        }
        Text(
            stringResource(R.string.settings_power_footer),
            modifier = Modifier.padding(start = Dimens.screenPadH, top = Dimens.space8, end = Dimens.screenPadH),
            color = colors.textHint,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(Dimens.space24))
    }
}
