/*
 * Builds a guardian's approval card from one ContactRequestSummary, using the two sides' roles to
 * work out which one is the child and which is the new contact. Names fall back from display name
 * to username, and for the child alone to a default string as well. The card keeps no state.
 * Decline and approve only call onReject or onApprove, and the caller decides when isProcessing
 * changes and when the card is removed.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * One child's contact request waiting for the guardian: which child, with whom, the request's own
 * message and when it was made, then decline and approve. While [isProcessing] both buttons are
 * disabled and approve shows a spinner.
 */
@Composable
internal fun GuardianApprovalCard(
    request: ContactRequestSummary,
    isProcessing: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    val colors = LocalAppColors.current
    // The child is the side with the child role; the other side is the new contact.
    val childIsInitiator = request.initiator.role == "child" || request.target.role != "child"
    // Example: an initiator with role "child" is the child; an initiator with another role facing
    // a "child" target makes the target the child; if neither side has the child role, the
    // initiator is taken as the child.
    val child = if (childIsInitiator) request.initiator else request.target
    val other = if (childIsInitiator) request.target else request.initiator
    // Example: a blank display name with username kid1 gives kid1; when both are blank the
    // guardian_default_child string is used.
    val childName = child.displayName.ifBlank { child.username }
        .ifBlank { stringResource(R.string.guardian_default_child) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenPadH, vertical = Dimens.space6),
        shape = RoundedCornerShape(Dimens.space16),
        color = colors.cardBg,
    ) {
        Column(modifier = Modifier.padding(Dimens.space16)) {
            Text(
                text = stringResource(R.string.guardian_child_label) + ": " + childName,
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(Dimens.space4))
            // The other side has no default text, so with both of its names blank this title line
            // is empty.
            Text(
                text = other.displayName.ifBlank { other.username },
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The @handle line is skipped when the other side has no username.
            if (other.username.isNotBlank()) {
                Text(
                    text = "@" + other.username,
                    color = colors.textHint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The spacer and the request's own message are skipped together when the message is
            // blank.
            if (request.requestMessage.isNotBlank()) {
                Spacer(Modifier.height(Dimens.space8))
                Text(
                    text = request.requestMessage,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(Dimens.space8))
            // createdAt is cut to its first 16 characters and its T replaced by a space, so a
            // value shaped yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm; the state text is always
            // the pending string, whatever request.state holds.
            Text(
                text = stringResource(R.string.guardian_request_created) + " " +
                    request.createdAt.take(16).replace('T', ' ') + " · " +
                    stringResource(R.string.guardian_state_pending),
                color = colors.textHint,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(Dimens.space12))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.space12),
            ) {
                // Decline is an outlined button with error-coloured text, approve a filled accent
                // button, and weight(1f) gives each half the row.
                OutlinedButton(
                    onClick = onReject,
                    enabled = !isProcessing,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.chats_request_decline), color = colors.error)
                }
                Button(
                    onClick = onApprove,
                    enabled = !isProcessing,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = colors.textOnAccent,
                    ),
                ) {
                    // Only approve swaps its label for an 18 dp spinner in textOnAccent; decline
                    // keeps its label while both are disabled.
                    if (isProcessing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = colors.textOnAccent,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.chats_request_approve))
                    }
                }
            }
        }
    }
}
