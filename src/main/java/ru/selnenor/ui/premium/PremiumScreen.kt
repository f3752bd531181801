/*
 * Renders the premium screen from the view model's UI state and sends the user's purchase and
 * test-activation taps back to the model. PremiumScreen collects uiState, then draws a status
 * card, a fixed feature list, optional purchase and test-account buttons, and a timed message card
 * at the bottom. The private composables only read their arguments and the app colour palette, so
 * purchase and activation requests go through the model alone. One isProcessing flag disables both
 * action buttons while it is true. A transient message stays on screen until an effect asks the
 * model to consume it after a short delay.
 */
package ru.selnenor.ui.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import ru.selnenor.R
import ru.selnenor.chat.core.premium.PremiumStatus
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Premium screen: current status, the feature list, a purchase button when a product is
 * available and, for test accounts, a button that activates premium for 30 days.
 */
@Composable
fun PremiumScreen(
    onBack: () -> Unit,
    model: PremiumViewModel = hiltViewModel(),
) {
    // Colours come from the LocalAppColors composition local, so the screen uses the palette of
    // the enclosing theme rather than fixed values.
    val colors = LocalAppColors.current
    // collectAsState with no initial value requires uiState to be a StateFlow; every new emission
    // recomposes the screen, and the delegated state is read fresh on each access.
    val state by model.uiState.collectAsState()

    // Auto-hide the transient message after a few seconds.
    LaunchedEffect(state.transientMessage) {
        // The effect is keyed on the message, so a new message cancels the running timer and
        // starts a fresh 3000 ms wait. While the message is null the body does nothing, so a
        // cleared message starts no timer.
        if (state.transientMessage != null) {
            delay(3000)
            // This is reached only if the key stayed the same for the whole delay, because a key
            // change cancels this coroutine while it is suspended in delay.
            model.consumeTransientMessage()
        }
    }

    // In the content Column, the scaffold padding comes before verticalScroll so the scroll
    // viewport stays clear of the top bar. The 20/16 dp padding comes after it, so that padding
    // scrolls along with the content.
    Scaffold(
        containerColor = colors.scaffold,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.premium_title),
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                            tint = colors.textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.scaffold),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero — current status.
            PremiumHeroCard(status = state.status)

            Spacer(Modifier.height(24.dp))

            // Feature list.
            Text(
                text = stringResource(R.string.premium_whats_included),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The feature list takes no state, so premium and non-premium users see the same rows.
            PremiumFeatureList()

            Spacer(Modifier.height(28.dp))

            // Purchase button, shown when a purchasable product is available.
            state.purchasableProduct?.let { product ->
                Button(
                    onClick = { model.purchasePremium() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isProcessing,
                ) { PurchaseButtonContent(product) }
                // This spacer sits inside the let, so when there is no purchasable product neither
                // the button nor its gap is laid out.
                Spacer(Modifier.height(12.dp))
            }

            // Test-account grant, shown only for test accounts.
            if (state.isTestAccount) {
                // Uses the same isProcessing flag as the purchase button, so either request in
                // progress disables both buttons.
                ActivateButton(
                    isProcessing = state.isProcessing,
                    isPremium = state.status.isPremium,
                    onClick = { model.activateTestPremium(30, "test_grant") },
                )
                Spacer(Modifier.height(12.dp))
                // The note appears only together with the test button and sits directly under it.
                Text(
                    text = stringResource(R.string.premium_test_note),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The message card is the last item of the scrolling column, so on a long page it can
            // appear below the visible area before its timer hides it.
            state.transientMessage?.let { message ->
                val text = when (message) {
                    is PremiumMessage.Activated -> stringResource(R.string.premium_msg_activated, message.until)
                    // The when is used as an expression with no else branch, so it must cover
                    // every PremiumMessage case, and a new message type will not compile until it
                    // gets a string here. Activated passes its until value as the format argument.
                    PremiumMessage.ActivateFailed -> stringResource(R.string.premium_msg_activate_failed)
                    PremiumMessage.PurchaseSubmitted -> stringResource(R.string.premium_msg_purchase_submitted)
                    PremiumMessage.PurchaseFailed -> stringResource(R.string.premium_msg_purchase_failed)
                }
                // The spacer is inside the let, so the gap exists only while a message is shown.
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = colors.cardBg,
                ) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(14.dp),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Status card: a star badge beside a title and a subtitle, both chosen from isPremium and the
 * optional until value.
 */
@Composable
private fun PremiumHeroCard(status: PremiumStatus) {
    val colors = LocalAppColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.cardBg,
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 56 dp circle filled with primary. The 28 dp star is centred in it and has a null
            // content description, so accessibility services treat it as decoration.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(colors.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = colors.textOnAccent,
                )
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    text = if (status.isPremium) stringResource(R.string.premium_hero_active_title)
                    else stringResource(R.string.premium_hero_title),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The until timestamp may carry a time after `T`; show just the date part.
                val until = status.until?.substringBefore("T")
                // Branch order matters: the premium case with a date must be tested before the
                // plain premium case, or the date would never be shown.
                Text(
                    text = when {
                        // substringBefore returns the whole string when there is no T, so an until
                        // value without a time part is shown unchanged; a value with a T is cut at
                        // its first T.
                        status.isPremium && until != null -> stringResource(R.string.premium_hero_until, until)
                        // A premium status with a null until falls back to the generic active
                        // text. A non-premium status ignores until entirely.
                        status.isPremium -> stringResource(R.string.premium_hero_active)
                        else -> stringResource(R.string.premium_hero_subtitle)
                    },
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Static list of twelve feature rows, each an icon in a tinted circle next to a title and a
 * description.
 */
@Composable
private fun PremiumFeatureList() {
    // The list is built inside the composable because stringResource needs the composition. It is
    // rebuilt on each recomposition, and its order is the display order.
    val features = listOf(
        PremiumFeature(Icons.Default.CloudUpload, stringResource(R.string.premium_feature_files_title), stringResource(R.string.premium_feature_files_desc)),
        PremiumFeature(Icons.Default.Speed, stringResource(R.string.premium_feature_speed_title), stringResource(R.string.premium_feature_speed_desc)),
        PremiumFeature(Icons.Default.PushPin, stringResource(R.string.premium_feature_pins_title), stringResource(R.string.premium_feature_pins_desc)),
        PremiumFeature(Icons.Default.Folder, stringResource(R.string.premium_feature_folders_title), stringResource(R.string.premium_feature_folders_desc)),
        PremiumFeature(Icons.Default.EmojiEmotions, stringResource(R.string.premium_feature_reactions_title), stringResource(R.string.premium_feature_reactions_desc)),
        PremiumFeature(Icons.Default.Mic, stringResource(R.string.premium_feature_transcribe_title), stringResource(R.string.premium_feature_transcribe_desc)),
        PremiumFeature(Icons.Default.Translate, stringResource(R.string.premium_feature_translate_title), stringResource(R.string.premium_feature_translate_desc)),
        PremiumFeature(Icons.Default.AutoAwesome, stringResource(R.string.premium_feature_status_title), stringResource(R.string.premium_feature_status_desc)),
        PremiumFeature(Icons.Default.AlternateEmail, stringResource(R.string.premium_feature_username_title), stringResource(R.string.premium_feature_username_desc)),
        PremiumFeature(Icons.Default.Palette, stringResource(R.string.premium_feature_appearance_title), stringResource(R.string.premium_feature_appearance_desc)),
        PremiumFeature(Icons.Default.VerifiedUser, stringResource(R.string.premium_feature_privacy_title), stringResource(R.string.premium_feature_privacy_desc)),
        PremiumFeature(Icons.Default.SmartToy, stringResource(R.string.premium_feature_bots_title), stringResource(R.string.premium_feature_bots_desc)),
    )
    val colors = LocalAppColors.current
    // spacedBy puts 10 dp only between cards, not above the first card or below the last.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        features.forEach { feature ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = colors.cardBg,
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Primary at 12% alpha gives a light circle behind an icon drawn in full
                    // primary, so the icon stays readable on its own background.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(colors.primary.copy(alpha = 0.12f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = feature.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = colors.primary,
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives the text column the width left after the 40 dp circle and
                    // the 14 dp spacer, so long descriptions wrap inside the card instead of
                    // overflowing it.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = feature.title,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = feature.description,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Test-account button: it shows a spinner while a request runs and otherwise a label chosen by the
 * current premium status. Tapping it only calls onClick.
 */
@Composable
private fun ActivateButton(
    isProcessing: Boolean,
    isPremium: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // The fixed 54 dp height keeps the button the same size when its content switches between the
    // text and the 22 dp spinner.
    Button(
        onClick = onClick,
        enabled = !isProcessing,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.textOnAccent,
        ),
    ) {
        // The button is also disabled while processing, so tapping the spinner cannot send a
        // second request.
        if (isProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = colors.textOnAccent,
            )
        } else {
            // The label offers to extend when premium is already active and to activate otherwise.
            // Both labels trigger the same onClick, so the action is the same either way.
            Text(
                text = if (isPremium) stringResource(R.string.premium_extend_test)
                else stringResource(R.string.premium_activate_test),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
