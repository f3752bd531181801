/*
 * Renders the privacy settings from PrivacyViewModel.uiState and sends every tap back to the view
 * model, which owns the values, the error and the upsell flags. The screen first settles which of
 * three states to draw: a spinner while loading, a full-page error with retry when nothing has
 * loaded yet, or the form itself. The form is five three-choice sections built by PrivacySection
 * and PrivacyOptionRow, a read-receipts switch and the blocked-users link, with any save error
 * printed under them. The two upsell dialogs sit outside the scrolling column, so they are drawn
 * whatever state the column is in, and each is cleared through its own consume call.
 */
package ru.selnenor.ui.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/**
 * Privacy settings: who sees the last visit, who may call, who sees the phone number, who may send
 * voice messages, who finds the user by name, and whether read receipts are hidden. Every choice
 * is applied on tap through [PrivacyViewModel]; the categories with exceptions open their page
 * through [onCategoryClick], the blocked list through [onBlockedUsersClick]. A Premium-only choice
 * refused by the server shows the upsell, whose action calls [onPremiumClick].
 */
@Composable
fun PrivacyScreen(
    onBack: () -> Unit,
    onPremiumClick: () -> Unit,
    onCategoryClick: (String) -> Unit,
    onBlockedUsersClick: () -> Unit,
    viewModel: PrivacyViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // Each new uiState emission recomposes the whole screen, so every section below always
    // reflects the view model's latest values.
    val state by viewModel.uiState.collectAsState()

    // Status-bar padding is applied outside the scroll and navigation-bar padding inside it, so
    // the last rows can be scrolled clear of the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_privacy_title), onBack = onBack)

        // Read once so that the load-error check here and the save-error mapping further down both
        // work on the same value.
        val error = state.error
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.primary)
            }
            // Only the column's content stops here; the app bar above stays visible, and the
            // upsell checks after the column still run.
            return@Column
        }
        // The full-page error appears only while nothing has loaded. If a later reload fails after
        // a successful load, the form stays visible with its last values, and the save-error
        // mapping below turns that load error into no message at all. LoadFailed is checked with
        // is and NetworkLoad with ==, which suggests the first carries data and the second does
        // not.
        if (!state.isLoaded && (error is PrivacyError.LoadFailed || error == PrivacyError.NetworkLoad)) {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(if (error == PrivacyError.NetworkLoad) R.string.privacy_error_network_load else R.string.privacy_error_load),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
                // Gives the view model another chance to load; the outcome arrives as a fresh
                // uiState.
                TextButton(onClick = { viewModel.retryLoad() }) {
                    Text(stringResource(R.string.action_retry), color = colors.primary)
                }
            }
            return@Column
        }

        // The string passed to onCategoryClick names the category whose exceptions page should
        // open, for example "last_seen" here and "calls" below.
        PrivacySection(
            title = stringResource(R.string.privacy_last_seen_title),
            subtitle = stringResource(R.string.privacy_last_seen_subtitle),
            selected = state.lastSeen,
            everybodyDesc = R.string.privacy_last_seen_everybody_desc,
            nobodyDesc = R.string.privacy_last_seen_nobody_desc,
            onSelect = viewModel::setLastSeen,
            onExceptions = { onCategoryClick("last_seen") },
        )
        PrivacySection(
            title = stringResource(R.string.privacy_calls_title),
            subtitle = stringResource(R.string.privacy_calls_subtitle),
            selected = state.calls,
            everybodyDesc = R.string.privacy_calls_everybody_desc,
            nobodyDesc = R.string.privacy_calls_nobody_desc,
            onSelect = viewModel::setCalls,
            onExceptions = { onCategoryClick("calls") },
        )
        // Phone number and find-by-name pass null for onExceptions, so their sections have no "add
        // exceptions" row.
        PrivacySection(
            title = stringResource(R.string.privacy_phone_title),
            subtitle = stringResource(R.string.privacy_phone_subtitle),
            selected = state.phone,
            everybodyDesc = R.string.privacy_phone_everybody_desc,
            nobodyDesc = R.string.privacy_phone_nobody_desc,
            onSelect = viewModel::setPhone,
            onExceptions = null,
        )
        // Picking a choice here is where the voice upsell can start: the view model sets
        // voiceUpsellPending when the server refuses a Premium-only value, and that flag drives
        // the dialog below.
        PrivacySection(
            title = stringResource(R.string.privacy_voice_title),
            subtitle = stringResource(R.string.privacy_voice_subtitle),
            selected = state.voiceMessages,
            everybodyDesc = R.string.privacy_voice_everybody_desc,
            nobodyDesc = R.string.privacy_voice_nobody_desc,
            onSelect = viewModel::setVoice,
            onExceptions = { onCategoryClick("voice_messages") },
        )
        PrivacySection(
            title = stringResource(R.string.privacy_findable_title),
            subtitle = stringResource(R.string.privacy_findable_subtitle),
            selected = state.findableByName,
            everybodyDesc = R.string.privacy_findable_everybody_desc,
            nobodyDesc = R.string.privacy_findable_nobody_desc,
            onSelect = viewModel::setFindableByName,
            onExceptions = null,
        )

        SettingsSectionHeader(stringResource(R.string.privacy_read_receipts_title))
        SettingsGroup {
            // Only "nobody" counts as hidden. "everybody", "contacts" or any other stored value
            // shows the switch as on.
            val hidden = state.readReceipts == "nobody"
            // The switch shows receipts as "on"; turning it off hides them (nobody).
            SettingsSwitchRow(
                title = stringResource(R.string.privacy_read_receipts_title),
                subtitle = stringResource(if (hidden) R.string.privacy_read_receipts_off else R.string.privacy_read_receipts_on),
                checked = !hidden,
                onCheckedChange = { shown -> viewModel.setReadReceiptsHidden(!shown) },
            )
            SettingsDivider()
            // Unlike the switch, this exceptions row is always shown, whatever the switch state.
            SettingsNavRow(
                title = stringResource(R.string.privacy_add_exceptions),
                icon = Icons.Default.PersonAdd,
                onClick = { onCategoryClick("read_receipts") },
            )
        }

        Spacer(Modifier.height(Dimens.space16))
        SettingsGroup {
            SettingsNavRow(
                title = stringResource(R.string.blocked_users_title),
                icon = Icons.Default.Block,
                badgeColor = SettingsBadge.Privacy,
                onClick = onBlockedUsersClick,
            )
        }

        // Only save errors are shown here. Because a load error never gets past the checks above
        // until something has loaded, a load error that reaches this point maps to null.
        val saveError = when (error) {
            is PrivacyError.SaveFailed -> stringResource(R.string.privacy_error_save)
            PrivacyError.NetworkSave -> stringResource(R.string.privacy_error_network_save)
            else -> null
        }
        if (saveError != null) {
            Text(
                saveError,
                modifier = Modifier.padding(horizontal = Dimens.screenPadH, vertical = Dimens.space12),
                color = colors.error,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(Dimens.space24))
    }

    // Dismiss clears the flag through the view model. Since the dialog's upgrade action calls
    // onDismiss before onUpgrade, the flag is already consumed when navigation to Premium starts.
    if (state.voiceUpsellPending) {
        PremiumUpsellDialog(
            featureKey = "privacy",
            reason = "voice_messages",
            message = stringResource(R.string.privacy_upsell_voice),
            onDismiss = viewModel::consumeVoiceUpsell,
            onUpgrade = onPremiumClick,
        )
    }
    // The two flags are separate, so if both are set, both dialogs are composed together.
    if (state.readReceiptsUpsellPending) {
        PremiumUpsellDialog(
            featureKey = "privacy",
            reason = "read_receipts",
            message = stringResource(R.string.privacy_upsell_read_receipts),
            onDismiss = viewModel::consumeReadReceiptsUpsell,
            onUpgrade = onPremiumClick,
        )
    }
}

/** One category: its header, the three choices as radio rows and, when it has them, "add exceptions". */
@Composable
private fun PrivacySection(
    title: String,
    subtitle: String,
    selected: String,
    everybodyDesc: Int,
    nobodyDesc: Int,
    onSelect: (String) -> Unit,
    onExceptions: (() -> Unit)?,
) {
    // The choices always appear in this order. The stored values "everybody", "contacts" and
    // "nobody" are what gets compared with selected and passed to onSelect. The contacts choice
    // uses the same description in every section.
    val options = listOf(
        PrivacyOption("everybody", R.string.privacy_option_everybody, everybodyDesc),
        PrivacyOption("contacts", R.string.privacy_option_contacts, R.string.privacy_option_contacts_desc),
        PrivacyOption("nobody", R.string.privacy_option_nobody, nobodyDesc),
    )
    SettingsSectionHeader(title)
    Text(
        subtitle,
        modifier = Modifier.padding(start = Dimens.screenPadH + Dimens.rowPadH, end = Dimens.screenPadH, bottom = Dimens.space8),
        color = LocalAppColors.current.textHint,
        fontSize = 13.sp,
    )
    SettingsGroup {
        // Dividers go only between rows: three choices give two dividers.
        options.forEachIndexed { index, option ->
            if (index > 0) SettingsDivider()
            // A row is marked only when its value equals selected exactly, so an unknown stored
            // value leaves all three rows unmarked. Tapping the row that is already selected still
            // calls onSelect.
            PrivacyOptionRow(option = option, selected = option.value == selected, onClick = { onSelect(option.value) })
        }
        if (onExceptions != null) {
            SettingsDivider()
            SettingsNavRow(
                title = stringResource(R.string.privacy_add_exceptions),
                icon = Icons.Default.PersonAdd,
                onClick = onExceptions,
            )
        }
    }
}

/**
 * One radio choice as a full-width row. The row and the radio button share the same onClick, so a
 * tap anywhere on the row selects the choice.
 */
@Composable
private fun PrivacyOptionRow(option: PrivacyOption, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = Dimens.rowHeightDouble)
            .padding(start = Dimens.rowPadH, end = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all free width, which pushes the radio button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(option.labelRes), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(stringResource(option.descriptionRes), color = colors.textSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.width(Dimens.space8))
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = colors.primary, unselectedColor = colors.textHint),
        )
    }
}
