/*
 * Draws the app icon picker from AppIconViewModel's state and sends every user action back to that
 * view model. Tapping a tile calls selectIcon, the apply button calls applySelection, and a
 * premiumRequired flag in the state opens the upsell dialog until consumePremiumRequired clears
 * it. The screen makes no choices of its own; selection, the premium check and the applied icon
 * all live in the view model.
 */
package ru.selnenor.appicon

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * App icon picker: every [AppIconOptions] variant as a tile, the selected one outlined, and an
 * "apply" button while the selection differs from the applied icon. Choosing a Premium icon as a
 * free user shows the upsell, whose action calls [onPremiumClick].
 */
@Composable
internal fun AppIconScreen(
    onBack: () -> Unit,
    onPremiumClick: () -> Unit,
    viewModel: AppIconViewModel = hiltViewModel(),
) {
    // The palette comes from the composition local, so the screen follows the theme that encloses
    // it.
    val colors = LocalAppColors.current
    // Every new uiState value recomposes the screen, which reads selectedIconId, isPremium,
    // hasPendingChange and premiumRequired from it.
    val state by viewModel.uiState.collectAsState()

    // The status-bar padding sits before verticalScroll, so content never scrolls under the status
    // bar. The navigation-bar padding sits after it, so the bottom inset becomes part of the
    // scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        // The top bar belongs to the scrolling column, so it scrolls away with the content.
        SelnenorTopAppBar(title = stringResource(R.string.settings_chats_appicon_title), onBack = onBack)
        Text(
            stringResource(R.string.appicon_subtitle),
            modifier = Modifier.padding(horizontal = Dimens.screenPadH, vertical = Dimens.space8),
            color = colors.textSecondary,
            fontSize = 14.sp,
        )
        // All options share one row with no horizontal scroll, so every tile narrows as more icons
        // are added.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadH, vertical = Dimens.space16),
            horizontalArrangement = Arrangement.spacedBy(Dimens.space16),
        ) {
            // Tiles follow the order of AppIconOptions.ALL.
            AppIconOptions.ALL.forEach { option ->
                val selected = option.id == state.selectedIconId
                // Locked only adds the lock badge. The click still reaches selectIcon, so the view
                // model decides whether a premium choice is refused by raising premiumRequired.
                val locked = option.isPremium && !state.isPremium
                // Clipping comes before the background, border and clickable, so the fill and the
                // touch ripple keep the rounded shape. Padding comes last, so the whole tile,
                // padding included, is clickable.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(Dimens.cornerLarge))
                        .background(colors.cardBg)
                        .border(
                            BorderStroke(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.divider),
                            RoundedCornerShape(Dimens.cornerLarge),
                        )
                        .clickable { viewModel.selectIcon(option) }
                        .padding(Dimens.space12),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This Box stacks the lock badge over the bottom-end corner of the icon
                    // circle.
                    Box(contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier.size(64.dp).clip(CircleShape).background(option.backgroundColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The foreground image has the same 64dp size as the circle, which
                            // clips it to a round shape.
                            Image(
                                painter = painterResource(option.foregroundRes),
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                            )
                        }
                        if (locked) {
                            Surface(shape = CircleShape, color = colors.surface, modifier = Modifier.align(Alignment.BottomEnd)) {
                                // The icon has no content description, so the lock is only shown
                                // visually.
                                Icon(Icons.Default.Lock, null, tint = colors.textSecondary, modifier = Modifier.padding(4.dp).size(14.dp))
                            }
                        }
                    }
                    Spacer(Modifier.height(Dimens.space8))
                    // The selected tile's name switches to SemiBold along with its thicker
                    // primary-coloured border.
                    Text(
                        stringResource(option.displayNameRes),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // The premium note follows option.isPremium alone, so Premium users see it
                    // too, unlike the lock badge.
                    if (option.isPremium) {
                        Text(
                            stringResource(R.string.appicon_premium_note),
                            color = colors.textHint,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        // Tapping a tile only changes the selection. The launcher icon changes only through this
        // button, which is enabled while hasPendingChange is true.
        Button(
            onClick = { viewModel.applySelection() },
            enabled = state.hasPendingChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadH).height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.textOnAccent),
        ) {
            Text(stringResource(R.string.action_apply), fontWeight = FontWeight.SemiBold)
        }
        Text(
            stringResource(R.string.appicon_launcher_note),
            modifier = Modifier.padding(horizontal = Dimens.screenPadH, vertical = Dimens.space12),
            color = colors.textHint,
            fontSize = 13.sp,
        )
    }

    // The dialog stays visible while premiumRequired is true. Dismissing it clears the flag
    // through the view model, while the upgrade action is passed to the caller's onPremiumClick.
    if (state.premiumRequired) {
        PremiumUpsellDialog(
            featureKey = "app_icon",
            reason = "premium_icon",
            message = stringResource(R.string.appicon_premium_upsell_text),
            onDismiss = viewModel::consumePremiumRequired,
            onUpgrade = onPremiumClick,
        )
    }
}
