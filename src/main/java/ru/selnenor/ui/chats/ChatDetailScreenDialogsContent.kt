/*
 * Renders the chat detail screen's dialogs and its mute sheet. Five of them are shown or hidden by
 * MutableState flags that the caller owns, and each dismiss callback writes false back into its
 * own flag. Most confirm actions go straight to ChatDetailViewModel. The three upsell cases are
 * driven by pending flags in uiState instead, and they go away only when the matching consume call
 * on the view model clears that flag. Reading uiState.value and the flags during composition makes
 * this function recompose whenever any of them changes.
 */
package ru.selnenor.ui.chats

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.components.ChatAutoDeleteTimerDialog
import ru.selnenor.chat.ui.components.ChatClearHistoryDialog
import ru.selnenor.chat.ui.components.ChatDeleteRoomDialog
import ru.selnenor.chat.ui.components.ChatDeleteSelectedMessagesDialog
import ru.selnenor.chat.ui.components.MuteBottomSheet
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.AppColors

/**
 * Takes state holders rather than plain booleans so that the dialogs can close themselves by
 * setting the caller's flags to false.
 */
@Composable
internal fun ChatDetailScreenDialogsContent(
 viewModel: ChatDetailViewModel,
 chatUiColors: ChatUiColors,
 muteState: ChatMuteState,
 unmuteFully: () -> Unit,
 selectionCount: Int,
 canDeleteSelectedForAll: Boolean,
 selectionContainsForeignMessages: Boolean,
 otherMemberName: String,
 onNavigateToPremium: () -> Unit,
 colors: AppColors,
 showAutoDeleteDialog: MutableState<Boolean>,
 uiState: State<BaseChatDetailUiState>,
 showClearDialog: MutableState<Boolean>,
 showDeleteDialog: MutableState<Boolean>,
 showMuteDialog: MutableState<Boolean>,
 muteSheetStartAtDuration: MutableState<Boolean>,
 showDeleteMessagesDialog: MutableState<Boolean>,
) {
    // When autoDeleteTtlSeconds is null, the dialog receives 0 as the current TTL.
    ChatAutoDeleteTimerDialog(
        visible = showAutoDeleteDialog.value,
        currentTtlSeconds = uiState.value.autoDeleteTtlSeconds ?: 0,
        onSelect = { viewModel.setAutoDeleteTimer(it) },
        onDismiss = { showAutoDeleteDialog.value = false },
    )

    // The dialog reports a deleteForAll choice, but clearRoom takes the inverse. Choosing delete
    // for all sends forMe = false, and leaving it unchosen sends forMe = true.
    ChatClearHistoryDialog(
        visible = showClearDialog.value,
        roomType = uiState.value.roomType,
        isClearing = uiState.value.isClearingRoom,
        colors = chatUiColors,
        onConfirm = { deleteForAll -> viewModel.clearRoom(forMe = !deleteForAll) },
        onDismiss = { showClearDialog.value = false },
    )

    // Unlike clearRoom, deleteRoom receives the dialog's deleteForAll value unchanged.
    ChatDeleteRoomDialog(
        visible = showDeleteDialog.value,
        roomType = uiState.value.roomType,
        isDeleting = uiState.value.isDeletingRoom,
        colors = chatUiColors,
        onConfirm = { deleteForAll -> viewModel.deleteRoom(deleteForAll) },
        onDismiss = { showDeleteDialog.value = false },
    )

    // Mention-only and forever muting send fixed codes ("mentions", "forever").
    // onMuteForDuration forwards whatever code the sheet supplies unchanged.
    MuteBottomSheet(
        isVisible = showMuteDialog.value,
        isMuting = uiState.value.isMuting,
        muteState = muteState,
        colors = chatUiColors,
        onDismiss = { showMuteDialog.value = false },
        onUnmute = unmuteFully,
        onMuteSound = { viewModel.updateNotificationLevel("mentions") },
        onMuteForDuration = { viewModel.muteRoom(it) },
        onMuteForever = { viewModel.muteRoom("forever") },
        showDuration = muteSheetStartAtDuration.value,
    )

    // The two flags differ. allowForEveryone depends only on canDeleteSelectedForAll, while
    // defaultForEveryone is also false whenever the selection holds a foreign message. For
    // example, with canDeleteSelectedForAll true and a foreign message selected, allowForEveryone
    // is true and defaultForEveryone is false.
    ChatDeleteSelectedMessagesDialog(
        visible = showDeleteMessagesDialog.value,
        selectionCount = selectionCount,
        // Deleting for everyone is offered only when every selected message is the user's own.
        defaultForEveryone = canDeleteSelectedForAll && !selectionContainsForeignMessages,
        allowForEveryone = canDeleteSelectedForAll,
        roomType = uiState.value.roomType,
        otherMemberName = otherMemberName,
        isDeleting = uiState.value.isDeletingMessages,
        colors = chatUiColors,
        onConfirm = { viewModel.deleteSelectedMessages(it) },
        onDismiss = { showDeleteMessagesDialog.value = false },
    )

    // Stays on screen while transcribeUpsellPending is true. Its dismiss path calls
    // consumeTranscribeUpsell to clear that flag.
    if (uiState.value.transcribeUpsellPending) {
        PremiumUpsellDialog(
            featureKey = "chat_detail",
            reason = "transcribe",
            message = stringResource(R.string.premium_upsell_transcribe_text),
            onDismiss = { viewModel.consumeTranscribeUpsell() },
            onUpgrade = onNavigateToPremium,
        )
    }
    // Follows the transcribe upsell's pattern, keyed by translateUpsellPending and sent with
    // reason "translate".
    if (uiState.value.translateUpsellPending) {
        PremiumUpsellDialog(
            featureKey = "chat_detail",
            reason = "translate",
            message = stringResource(R.string.premium_upsell_translate_text),
            onDismiss = { viewModel.consumeTranslateUpsell() },
            onUpgrade = onNavigateToPremium,
        )
    }
    // Branches on isPremium. In both branches the dismiss path goes through consumeReactionUpsell,
    // so the pending flag is cleared whichever dialog was shown.
    if (uiState.value.reactionUpsellPending) {
        // Premium users already have the higher limit, so only an informational dialog is shown
        if (uiState.value.isPremium) {
            // A tap outside the dialog and the OK button both call consumeReactionUpsell. This
            // dialog offers no upgrade path.
            AlertDialog(
                onDismissRequest = { viewModel.consumeReactionUpsell() },
                title = {
                    Text(
                        text = stringResource(R.string.chatdetail_reaction_limit_title),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                },
                text = {
                    Text(
                        text = stringResource(R.string.chatdetail_reaction_limit_premium_text),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.consumeReactionUpsell() },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = colors.btnGreenText,
                        ),
                    ) {
                        Text(
                            text = stringResource(R.string.ok),
                            color = colors.btnGreenText,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                },
                containerColor = colors.dialogBg,
            )
        } else {
            // Free users see the upsell with an explicit title, which reuses the premium dialog's
            // title string, and reason "reaction_limit".
            PremiumUpsellDialog(
                featureKey = "chat_detail",
                reason = "reaction_limit",
                message = stringResource(R.string.chatdetail_reaction_limit_free_text),
                onDismiss = { viewModel.consumeReactionUpsell() },
                onUpgrade = onNavigateToPremium,
                title = stringResource(R.string.chatdetail_reaction_limit_title),
            )
        }
    }
}
