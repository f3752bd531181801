/*
 * Draws the overlays of the chat detail screen: an animated members panel and the send-options,
 * schedule-send, scheduled-messages and in-app media picker sheets. The members panel and the
 * send-options and scheduled-messages sheets are shown from flags in the view model's UI state,
 * and they close through view model dismiss calls. The schedule sheet and the picker are driven by
 * MutableState objects owned by the caller, which this class sets directly. Each callback is
 * wrapped in remember and reads uiState.value when it runs, not when it was composed. Sending and
 * scheduling check for content in the same order: attachment composer items, then an attachment
 * draft, then plain text.
 */
package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.chats.picker.InAppMediaPickerSheet
import ru.selnenor.ui.chats.picker.MediaPickerKind
import ru.selnenor.ui.chats.schedule.ScheduleSendSheet
import ru.selnenor.ui.chats.schedule.ScheduledMessagesSheet
import ru.selnenor.ui.chats.schedule.SendOptionsSheet
import ru.selnenor.ui.theme.AppColors

internal class ChatDetailSheetsContent(
    private val viewModel: ChatDetailViewModel,
    private val uiState: State<BaseChatDetailUiState>,
    private val keyboardController: SoftwareKeyboardController?,
    private val colors: AppColors,
    private val chatUiColors: ChatUiColors,
    private val canManageMembers: Boolean,
    private val muteState: ChatMuteState?,
    private val onNavigateToUserProfile: (String, String) -> Unit,
    private val context: Context,
    private val showMuteDialog: MutableState<Boolean>,
    private val showEditGroupDialog: MutableState<Boolean>,
    private val showScheduleSheet: MutableState<Boolean>,
    private val inAppPickerKind: MutableState<MediaPickerKind?>,
) {
    @Composable
    fun Content() {
        // This snapshot only decides which overlays are visible during this composition. The
        // callbacks read uiState.value again when invoked, so they act on the draft as it is at
        // click time.
        val state = uiState.value
        // The panel slides down from one full panel height above its final position and leaves the
        // same way. Entering takes 350 ms with a 250 ms fade. Leaving is a little quicker, 300 ms
        // with a 200 ms fade.
        AnimatedVisibility(
            visible = state.showMembers,
            enter = slideInVertically(
                initialOffsetY = { fullHeight -> -fullHeight },
                animationSpec = tween(durationMillis = 350),
            ) + fadeIn(tween(250)),
            exit = slideOutVertically(
                targetOffsetY = { fullHeight -> -fullHeight },
                animationSpec = tween(durationMillis = 300),
            ) + fadeOut(tween(200)),
        ) {
            ChatDetailMembersPanel(
                colors = colors,
                viewModel = viewModel,
                chatUiColors = chatUiColors,
                canManageMembers = canManageMembers,
                muteState = muteState,
                onNavigateToUserProfile = onNavigateToUserProfile,
                context = context,
                uiState = uiState,
                showMuteDialog = showMuteDialog,
                showEditGroupDialog = showEditGroupDialog,
            )
        }

        if (state.showSendOptionsSheet) {
            SendOptionsSheet(
                onScheduleClick = remember(viewModel) {
                    {
                        // The options sheet is closed through the view model before the schedule
                        // sheet opens. The schedule sheet is driven by caller-owned state rather
                        // than UI state.
                        viewModel.dismissSendOptionsSheet()
                        showScheduleSheet.value = true
                    }
                },
                // Silent send: attachment composer first, then a prepared attachment, else plain text.
                onSendClick = remember(viewModel, uiState, keyboardController) {
                    {
                        viewModel.dismissSendOptionsSheet()
                        when {
                            // Both attachment branches pass true, matching the silent variant that
                            // the else branch calls for plain text.
                            uiState.value.attachmentComposerItems.isNotEmpty() -> {
                                viewModel.sendAttachmentComposer(true)
                                keyboardController?.hide()
                            }
                            uiState.value.attachmentDraft != null -> {
                                // The text is captured before the input is cleared so it can still
                                // be sent with the attachment. Reading it after setMessageText("")
                                // would return the emptied field.
                                val savedText = uiState.value.messageText
                                viewModel.setMessageText("")
                                keyboardController?.hide()
                                viewModel.sendPreparedAttachment(savedText, true)
                            }
                            else -> viewModel.sendMessageSilent()
                        }
                    }
                },
                onDismiss = remember(viewModel) {
                    { viewModel.dismissSendOptionsSheet() }
                },
            )
        }

        if (showScheduleSheet.value) {
            ScheduleSendSheet(
                onScheduled = remember(uiState, viewModel) {
                    { epoch ->
                        when {
                            uiState.value.attachmentComposerItems.isNotEmpty() ->
                                viewModel.scheduleAttachmentComposer(epoch)
                            uiState.value.attachmentDraft != null ->
                                viewModel.scheduleCurrentDraftWithAttachment(epoch)
                            else -> viewModel.scheduleCurrentDraft(epoch)
                        }
                        // The sheet is closed here on every branch, after the scheduling call has
                        // been made. Because the flag is caller-owned state, no view model dismiss
                        // is involved.
                        showScheduleSheet.value = false
                    }
                },
                onDismiss = remember {
                    { showScheduleSheet.value = false }
                },
            )
        }

        if (state.showScheduledSheet) {
            // The message-id callbacks only forward to the view model and never change visibility.
            // Only onDismiss hides the sheet, and it does so through the view model.
            ScheduledMessagesSheet(
                items = state.scheduledMessages,
                onDismiss = remember(viewModel) {
                    { viewModel.dismissScheduledSheet() }
                },
                onCancel = remember(viewModel) {
                    { messageId -> viewModel.cancelScheduledMessage(messageId) }
                },
                onSendNow = remember(viewModel) {
                    { messageId -> viewModel.sendScheduledNow(messageId) }
                },
                onReschedule = remember(viewModel) {
                    { messageId, epoch -> viewModel.rescheduleScheduledMessage(messageId, epoch) }
                },
                onEditContent = remember(viewModel) {
                    { messageId, newContent -> viewModel.editScheduledMessageContent(messageId, newContent) }
                },
            )
        }

        // A non-null kind both opens the picker and chooses what it shows. Setting the value back
        // to null closes the picker.
        inAppPickerKind.value?.let { kind ->
            InAppMediaPickerSheet(
                kind = kind,
                onSelected = remember(keyboardController, viewModel) {
                    { uri ->
                        inAppPickerKind.value = null
                        keyboardController?.hide()
                        // The single selected URI is wrapped in a one-element list, because the
                        // composer takes a list of items.
                        viewModel.addToAttachmentComposer(listOf(uri))
                    }
                },
                onDismiss = remember {
                    { inAppPickerKind.value = null }
                },
            )
        }
    }
}
