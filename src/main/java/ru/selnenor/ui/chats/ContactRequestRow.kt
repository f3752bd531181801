/*
 * Draws a single contact request as a tappable list row with an avatar initial, the name, a
 * direction line and a trailing state label or spinner. The name comes from counterpartyName, so
 * the initial and the title always match. The state text comes from toChatRequestStateLabel with
 * the current Context. On a tap the whole request is handed back to onClick, and what happens next
 * is up to the caller.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens

/**
 * One pending contact request in a list: the other person's initial, name and the request's
 * direction and state. While [isProcessing] a spinner replaces the state and taps are ignored.
 */
@Composable
internal fun ContactRequestRow(
    request: ContactRequestSummary,
    isProcessing: Boolean,
    colors: AppColors,
    onClick: (ContactRequestSummary) -> Unit,
) {
    // A Context is taken here because the state label helper receives one instead of reading
    // resources itself.
    val context = LocalContext.current
    val name = request.counterpartyName()
    // Disabling clickable while processing stops a second tap from reporting the same request
    // again.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isProcessing) { onClick(request) }
            .padding(horizontal = Dimens.rowPadH, vertical = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(Dimens.avatarRow)
                .background(Brush.linearGradient(listOf(colors.gradientStart, colors.gradientEnd)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the name's first character, uppercased; for an empty name take(1)
            // returns an empty string, so the circle is simply left blank.
            Text(
                text = name.take(1).uppercase(),
                color = colors.textOnAccent,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(Dimens.space12))
        // weight(1f) gives the text column all the leftover width, so a long name is ellipsized
        // instead of pushing the trailing label out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the exact value "incoming" counts as incoming; any other direction string,
            // including a blank one, shows the outgoing text.
            Text(
                text = stringResource(
                    if (request.direction == "incoming") {
                        R.string.chats_request_incoming_short
                    } else {
                        R.string.chats_request_outgoing_short
                    },
                ),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        // The 18 dp spinner takes the place of the state label, so the trailing slot never shows
        // both at once.
        if (isProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = request.state.toChatRequestStateLabel(context),
                color = colors.textHint,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}
