/*
 * Shows a modal bottom sheet with two tappable options, a silent send and a scheduled send. The
 * rows come from one local composable lambda, so they share layout, colours and typography. The
 * sheet's content is wrapped in the in-app locale providers before any string is resolved. Taps
 * and dismissal go straight to the caller's three callbacks; the sheet keeps no state apart from
 * its own sheet state.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The sheet a long press on the send button opens: send without sound, or pick a time to send
 * later. The choices only report the tap; closing the sheet is up to the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendOptionsSheet(
    onScheduleClick: () -> Unit,
    onSendClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    // The sheet is drawn in its own window, so the in-app locale is handed in explicitly.
    val localeProviders = localePopupProviders()
    // skipPartiallyExpanded makes the sheet open fully expanded; with only two short rows, a
    // half-open stage would serve no purpose.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // One row: icon, title and a one-line explanation; the whole row is the tap target.
    val option: @Composable (ImageVector, String, String, () -> Unit) -> Unit = { icon, title, subtitle, onClick ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = Dimens.space20, vertical = Dimens.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the title next to it says the same thing.
            Icon(imageVector = icon, contentDescription = null, tint = colors.accent)
            Spacer(Modifier.width(Dimens.rowIconGap))
            Column {
                Text(
                    text = title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(Dimens.space2))
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // A swipe down or a tap outside reaches onDismiss; the option rows do not call it themselves.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg,
    ) {
        // The providers must wrap the Column, because the stringResource calls inside it are what
        // need the app's locale.
        CompositionLocalProvider(*localeProviders) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = Dimens.space16),
            ) {
                // The silent option is wired to onSendClick, so silence is up to that callback;
                // the sheet passes no flag.
                option(
                    Icons.Default.NotificationsOff,
                    stringResource(R.string.schedule_option_silent),
                    stringResource(R.string.schedule_option_silent_subtitle),
                    onSendClick,
                )
                option(
                    Icons.Default.Schedule,
                    stringResource(R.string.schedule_send_title),
                    stringResource(R.string.schedule_option_schedule_subtitle),
                    onScheduleClick,
                )
            }
        }
    }
}
