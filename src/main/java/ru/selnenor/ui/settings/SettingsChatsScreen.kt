/*
 * Draws the chat appearance settings. The theme rows report a choice through onThemeModeChange,
 * but the current theme arrives from the caller as themeMode, so the selection moves only once the
 * caller passes the new value back in. The text size is read from and written to ChatTextSizePrefs
 * directly: its value is mapped to a slider position among ChatTextSizePrefs.STEPS, and each
 * slider move writes the scale for the step it lands on. The wallpaper and app-icon rows only
 * navigate through their callbacks.
 */
package ru.selnenor.ui.settings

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.chats.ChatTextSizePrefs
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/**
 * Chat appearance: the app theme (light, dark, warm), the chat wallpaper and app icon pages, and
 * the message text size ([ChatTextSizePrefs]) with a sample line drawn at the chosen size.
 */
@Composable
fun SettingsChatsScreen(
    onBack: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onOpenAppIcon: () -> Unit,
    onOpenWallpaper: () -> Unit,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Read once at the top of each composition. The slider position and the sample size below both
    // derive from this value.
    val scale = ChatTextSizePrefs.scale
    // indexOf returns -1 when the stored scale is not one of STEPS, and the coercion then places
    // the slider on the first step.
    val stepIndex = ChatTextSizePrefs.STEPS.indexOf(scale).coerceAtLeast(0)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_chats_title), onBack = onBack)

        SettingsSectionHeader(stringResource(R.string.settings_chats_theme_title))
        SettingsGroup {
            // The rows follow the declaration order of ThemeMode.entries.
            ThemeMode.entries.forEachIndexed { index, mode ->
                if (index > 0) SettingsDivider()
                // Tapping the theme already selected does nothing, so the caller never receives a
                // change to the same mode.
                ThemeRow(mode = mode, selected = mode == themeMode, onClick = { if (mode != themeMode) onThemeModeChange(mode) })
            }
        }

        SettingsSectionHeader(stringResource(R.string.settings_chats_appearance_section))
        SettingsGroup {
            SettingsNavRow(
                title = stringResource(R.string.settings_chats_wallpaper_title),
                subtitle = stringResource(R.string.settings_chats_wallpaper_subtitle),
                icon = Icons.Default.Wallpaper,
                badgeColor = SettingsBadge.Chats,
                onClick = onOpenWallpaper,
            )
            SettingsDivider()
            SettingsNavRow(
                title = stringResource(R.string.settings_chats_appicon_title),
                subtitle = stringResource(R.string.settings_chats_appicon_subtitle),
                icon = Icons.Default.Palette,
                badgeColor = SettingsBadge.Language,
                onClick = onOpenAppIcon,
            )
        }

        SettingsSectionHeader(stringResource(R.string.settings_chats_text_size_section))
        SettingsGroup {
            Column(Modifier.padding(horizontal = Dimens.rowPadH, vertical = Dimens.space12)) {
                Text(stringResource(R.string.settings_chats_text_size_title), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The range 0..size-1 with size-2 intermediate ticks gives one stop per entry. For
                // example, five steps make a range of 0..4 with 3 ticks, so the positions are 0,
                // 1, 2, 3 and 4. raw.toInt() truncates the snapped float, and coerceIn keeps the
                // index inside STEPS. The scale is written only when the step actually changes, so
                // dragging within one stop does not write again.
                Slider(
                    value = stepIndex.toFloat(),
                    onValueChange = { raw ->
                        val next = ChatTextSizePrefs.STEPS[raw.toInt().coerceIn(ChatTextSizePrefs.STEPS.indices)]
                        if (next != scale) ChatTextSizePrefs.set(context, next)
                    },
                    valueRange = 0f..(ChatTextSizePrefs.STEPS.size - 1).toFloat(),
                    steps = (ChatTextSizePrefs.STEPS.size - 2).coerceAtLeast(0),
                    colors = SliderDefaults.colors(thumbColor = colors.primary, activeTrackColor = colors.primary),
                )
                // The sample is drawn at 16 sp times the scale, so a scale of 1.25 gives 20 sp.
                Text(
                    stringResource(R.string.settings_chats_text_size_sample),
                    color = colors.textSecondary,
                    fontSize = (16 * scale).sp,
                )
            }
        }
        Spacer(Modifier.height(Dimens.space24))
    }
}

/**
 * The when below is an expression over the enum, so it must cover every ThemeMode. Adding a new
 * mode fails to compile until its title and hint are added here.
 */
@Composable
private fun ThemeRow(mode: ThemeMode, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    val (title, hint) = when (mode) {
        ThemeMode.LIGHT -> R.string.settings_chats_theme_light to R.string.settings_chats_theme_light_hint
        ThemeMode.DARK -> R.string.settings_chats_theme_dark to R.string.settings_chats_theme_dark_hint
        ThemeMode.WARM -> R.string.settings_chats_theme_warm to R.string.settings_chats_theme_warm_hint
    }
    // Uses the same layout as the privacy option rows: the whole row is clickable, the text column
    // takes the free width and the radio sits at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = Dimens.rowHeightDouble)
            .padding(start = Dimens.rowPadH, end = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(title), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(stringResource(hint), color = colors.textSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.width(Dimens.space8))
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = colors.primary, unselectedColor = colors.textHint),
        )
    }
}
