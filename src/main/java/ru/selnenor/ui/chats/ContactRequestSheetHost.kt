/*
 * Shows a modal sheet for one contact request and routes its buttons to the view model's decline,
 * approve and cancel calls, passing the request id. On each composition the displayed request is
 * rebuilt from the latest FamilyChatsUiState, so changes of state and processing flow straight
 * into the sheet. Busy handling comes from processingRequestId, which disables the buttons while
 * that id matches. Helpers such as RequestMessageText, RequestStateLabel and the button labels
 * return composable lambdas, and the sheet invokes them in place.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Bottom sheet with the quick actions for one contact request: approve or decline an incoming
 * request, cancel an outgoing one. The request is looked up again in [uiState] by id, so the
 * sheet follows the view model; once it is no longer pending the sheet closes through [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactRequestSheetHost(
    request: ContactRequestSummary,
    uiState: FamilyChatsUiState,
    chatsViewModel: ChatsViewModel,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // With skipPartiallyExpanded the sheet opens straight to full height instead of stopping at a
    // half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val localeProviders = localePopupProviders()
    // Incoming requests are searched before outgoing ones; if the id is in neither list, the
    // request passed in is shown as it was.
    val current = (uiState.incomingRequests + uiState.outgoingRequests)
        .firstOrNull { it.requestId == request.requestId } ?: request
    // Any state that starts with "pending" counts as pending and keeps the action buttons; every
    // other state hides them and triggers the dismiss below.
    val isPending = current.state.startsWith("pending")
    // Only the ids are compared, so while a different request is being processed these buttons
    // stay enabled.
    val isProcessing = uiState.processingRequestId == current.requestId
    val isIncoming = current.direction == "incoming"

    // Keyed on isPending, the effect reruns only when that value flips; a request that is already
    // settled when the sheet opens dismisses it on the first run.
    LaunchedEffect(isPending) {
        if (!isPending) onDismiss()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg,
    ) {
        // All texts in the sheet are read under the values from localePopupProviders.
        CompositionLocalProvider(*localeProviders) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = Dimens.space20, vertical = Dimens.space8),
            ) {
                Text(
                    text = current.counterpartyName(),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The @handle line is drawn only when the request's own username is not blank.
                if (current.username.isNotBlank()) {
                    Text(
                        text = "@" + current.username,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(Dimens.space12))
                Text(
                    text = stringResource(
                        if (isIncoming) R.string.chats_request_incoming_full else R.string.chats_request_outgoing_full,
                    ),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The spacer and message card appear together and only for a non-blank message, so
                // no empty gap is left behind.
                if (current.requestMessage.isNotBlank()) {
                    Spacer(Modifier.height(Dimens.space12))
                    Surface(
                        shape = RoundedCornerShape(Dimens.space12),
                        color = colors.surfaceVariant,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The trailing () invokes the composable lambda that RequestMessageText
                        // returns; RequestStateLabel below is called the same way.
                        RequestMessageText(current, colors)()
                    }
                }
                RequestStateLabel(current, context, colors)()
                Spacer(Modifier.height(Dimens.space8))
                // Buttons are shown only while pending: an incoming request gets decline and
                // approve side by side, an outgoing one a single full-width cancel.
                if (isPending) {
                    if (isIncoming) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.space12),
                        ) {
                            // weight(1f) on both buttons splits the row evenly, and both share the
                            // same isProcessing gate.
                            OutlinedButton(
                                onClick = { chatsViewModel.declineRequest(current.requestId) },
                                enabled = !isProcessing,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(stringResource(R.string.chats_request_decline), color = colors.error)
                            }
                            Button(
                                onClick = { chatsViewModel.approveRequest(current.requestId) },
                                enabled = !isProcessing,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colors.accent,
                                    contentColor = colors.textOnAccent,
                                ),
                            ) {
                                // The returned label lambda is a RowScope extension, so it is
                                // called with this, the button's own RowScope.
                                ApproveButtonLabel(isProcessing)(this)
                            }
                        }
                    } else {
                        OutlinedButton(
                            onClick = { chatsViewModel.cancelRequest(current.requestId) },
                            enabled = !isProcessing,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            CancelButtonLabel(isProcessing)(this)
                        }
                    }
                }
                // The bottom spacing is kept even when no buttons are drawn.
                Spacer(Modifier.height(Dimens.space16))
            }
        }
    }
}
