/*
 * Shows a settings page for switching the interface language between Russian and English. On each
 * composition the screen reads the effective locale tag from AppLocales, and a row counts as
 * selected when that tag equals its literal code. Tapping an unselected row calls AppLocales.apply
 * with "ru" or "en". LanguageRow holds no state of its own: the caller passes in both the selected
 * flag and the click callback, and the whole row and its radio button call that same callback.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.i18n.AppLocales
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Language picker sub-page of Settings. The selected interface language is
 * applied via AppLocales.
 */
@Composable
fun SettingsLanguageScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Read again on every recomposition and compared to the plain strings "ru" and "en". If the
    // tag is anything else, neither row shows as selected, and tapping either row applies its
    // language.
    val currentTag = AppLocales.effectiveTag(context)

    val scroll = rememberScrollState()
    // navigationBarsPadding comes after verticalScroll, so the inset pads the scrolled content.
    // The last item can then scroll clear of the navigation bar.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).navigationBarsPadding()) {
        SelnenorTopAppBar(title = stringResource(R.string.language_screen_title), onBack = onBack)
        SettingsSectionHeader(stringResource(R.string.language_section_interface))
        SettingsGroup {
            // The onClick guard skips AppLocales.apply when this language is already the current
            // one, so tapping the selected row does nothing.
            LanguageRow(
                nativeName = stringResource(R.string.language_native_ru),
                label = stringResource(R.string.language_label_ru),
                selected = currentTag == "ru",
                onClick = { if (currentTag != "ru") AppLocales.apply(context, "ru") },
            )
            SettingsDivider()
            LanguageRow(
                nativeName = stringResource(R.string.language_native_en),
                label = stringResource(R.string.language_label_en),
                selected = currentTag == "en",
                onClick = { if (currentTag != "en") AppLocales.apply(context, "en") },
            )
        }
        Text(
            stringResource(R.string.language_footer),
            modifier = Modifier.padding(start = Dimens.screenPadH, top = 8.dp, end = Dimens.screenPadH),
            color = colors.textHint,
            fontSize = 13.sp,
        )
        // Leaves empty space below the footer text at the end of the scrolled content.
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun LanguageRow(
    nativeName: String,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // clickable sits before heightIn and padding in the chain, so the tap target covers the full
    // row, including its padding and the minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = Dimens.rowHeightDouble)
            .padding(start = Dimens.rowPadH, end = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, which pushes the radio button
        // to the row's end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(nativeName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(label, color = colors.textSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.width(Dimens.space8))
        // The radio shares the row's click handler.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = colors.primary,
                unselectedColor = colors.textHint,
            ),
        )
    }
}
