/*
 * Shows an emoji-status picker that reads EmojiStatusViewModel's uiState and recomposes on each
 * emission. It renders a preview of the current status, a row of duration chips and a six-column
 * emoji grid. Taps go back to the model through clearStatus, selectDuration and setStatus, so the
 * screen keeps no state of its own. While the state's premiumRequired flag is set, it also shows
 * an upsell dialog on top of the content; dismissing that dialog calls consumePremiumRequired, and
 * upgrading calls onPurchased.
 */
package ru.selnenor.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The 48 entries fill the six-column grid as 8 full rows. Grid order follows list order. A cell is
 * highlighted when the current status starts with that exact string, so an entry written with an
 * extra variation selector only matches a status stored the same way.
 */
private val STATUS_EMOJIS = listOf(
    "🔥", "💎", "⭐", "❤️", "😎",
    "🎉", "🚀", "💯", "👑", "🌟",
    "✨", "🎯", "🏆", "🎮", "🎵",
    "🍕", "☕", "🌈", "🦄", "🐱",
    "🐶", "🌸", "🍀", "🎂", "🎁",
    "💪", "🧠", "👀", "💀", "🤡",
    "👻", "🎃", "🌙", "⚡", "🍓",
    "🍉", "🌺", "🦋", "🐢", "🐧",
    "🦊", "🐼", "🦁", "🐸", "🦉",
    "🌍", "🛸", "💜",
)

/**
 * onPurchased defaults to a no-op, so a caller that omits it gets a dialog whose upgrade action
 * does nothing here. The model comes from hiltViewModel, which scopes it to the nearest
 * ViewModelStoreOwner, normally the navigation destination.
 */
@Composable
fun EmojiStatusScreen(
    onBack: () -> Unit,
    onPurchased: () -> Unit = {},
    model: EmojiStatusViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // The delegate unwraps the StateFlow snapshot, and every read of state below is taken from
    // that one value during a recomposition.
    val state by model.uiState.collectAsState()

    // The dialog stays composed for as long as premiumRequired is true. onUpgrade only calls
    // onPurchased and does not clear the flag, so the model decides whether the dialog disappears
    // after an upgrade.
    if (state.premiumRequired) {
        PremiumUpsellDialog(
            "emoji_status",
            "set_status",
            message = stringResource(R.string.emoji_status_upsell_text),
            onDismiss = { model.consumePremiumRequired() },
            onUpgrade = onPurchased,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.action_set_status), color = colors.textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_back),
                            contentDescription = null,
                            tint = colors.textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface),
            )
        },
        containerColor = colors.scaffold,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Current emoji preview with current status info
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(colors.cardBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // isNotBlank treats an empty or whitespace-only status as unset, so either one
                    // shows the grey dash placeholder instead of an emoji.
                    if (state.current.isNotBlank()) {
                        Text(state.current, fontSize = 26.sp)
                    } else {
                        Text("—", fontSize = 22.sp, color = colors.textSecondary)
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) makes the text column take all the width left over after the avatar
                // and spacer. This pushes the optional Remove button to the row's end edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (state.current.isNotBlank())
                            stringResource(R.string.emoji_status_set)
                        else
                            stringResource(R.string.emoji_status_not_set),
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                    // The premium note is shown only to non-premium users, yet the grid below
                    // stays tappable for them; gating happens in the model through
                    // premiumRequired.
                    if (!state.isPremium) {
                        Text(
                            text = stringResource(R.string.premium_available_note),
                            color = colors.warning,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Remove appears under the same isNotBlank test as the preview, so the button and
                // the "set" label always show together. clearStatus is expected to blank current,
                // which then hides this button.
                if (state.current.isNotBlank()) {
                    TextButton(onClick = { model.clearStatus() }) {
                        Text(stringResource(R.string.remove))
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Duration chips
            Text(
                text = stringResource(R.string.emoji_status_duration_label),
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A chip is marked selected when state.duration equals that entry. At most one chip
            // lights up, and none does if the state holds no matching entry.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips appear in the enum's declaration order, each labelled by its own labelRes.
                EmojiStatusDuration.entries.forEach { dur ->
                    FilterChip(
                        selected = state.duration == dur,
                        onClick = { model.selectDuration(dur) },
                        label = {
                            Text(
                                stringResource(dur.labelRes)
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = colors.accent.copy(alpha = 0.18f),
                            selectedLabelColor = colors.accent,
                        ),
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Emoji grid
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(STATUS_EMOJIS) { emoji ->
                    val isSet = state.current.startsWith(emoji)
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSet) colors.accent.copy(alpha = 0.25f)
                                else colors.cardBg
                            )
                            .clickable(enabled = !state.isSaving) {
                                // Taps reach setStatus only while state.isSaving is false, because
                                // clickable is disabled while saving. The tap is sent whether or
                                // not the user is premium; for a non-premium user the upsell
                                // dialog appears only when the model sets premiumRequired.
                                model.setStatus(emoji)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph is drawn at 22.sp inside a 44.dp circle. This matches the
                        // blank-state dash size in the preview, which is smaller than the 26.sp
                        // preview emoji.
                        Text(emoji, fontSize = 22.sp)
                    }
                }
            }
        }
    }
}
