package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.chats.picker.MediaPickerKind
import ru.selnenor.ui.theme.AppColors

/**
 * The conversation's sheets and panels (members panel, send options, schedule, scheduled list,
 * in-app media picker), drawn in the chat screen's sheet slot. The flags stay in the chat screen:
 * each comes in as its current value and a setter, and [ChatDetailSheetsContent] reads and writes
 * them through that pair.
 */
@Composable
internal fun ChatDetailSheets(
    viewModel: ChatDetailViewModel,
    uiState: BaseChatDetailUiState,
    keyboardController: SoftwareKeyboardController?,
    colors: AppColors,
    chatUiColors: ChatUiColors,
    canManageMembers: Boolean,
    muteState: ChatMuteState?,
    onNavigateToUserProfile: (String, String) -> Unit,
    context: Context,
    showMuteDialog: Boolean,
    onShowMuteDialogChange: (Boolean) -> Unit,
    showEditGroupDialog: Boolean,
    onShowEditGroupDialogChange: (Boolean) -> Unit,
    showScheduleSheet: Boolean,
    onShowScheduleSheetChange: (Boolean) -> Unit,
    inAppPickerKind: MediaPickerKind?,
    onInAppPickerKindChange: (MediaPickerKind?) -> Unit,
) {
    // Updated holders, so callbacks that run later read the values of the latest composition.
    val state = rememberUpdatedState(uiState)
    val mute by rememberUpdatedState(showMuteDialog)
    val editGroup by rememberUpdatedState(showEditGroupDialog)
    val schedule by rememberUpdatedState(showScheduleSheet)
    val pickerKind by rememberUpdatedState(inAppPickerKind)
    val setMute by rememberUpdatedState(onShowMuteDialogChange)
    val setEditGroup by rememberUpdatedState(onShowEditGroupDialogChange)
    val setSchedule by rememberUpdatedState(onShowScheduleSheetChange)
    val setPickerKind by rememberUpdatedState(onInAppPickerKindChange)
    val content = remember(viewModel, keyboardController, colors, chatUiColors, canManageMembers, muteState, onNavigateToUserProfile, context) {
        ChatDetailSheetsContent(
            viewModel = viewModel,
            uiState = state,
            keyboardController = keyboardController,
            colors = colors,
            chatUiColors = chatUiColors,
            canManageMembers = canManageMembers,
            muteState = muteState,
            onNavigateToUserProfile = onNavigateToUserProfile,
            context = context,
            showMuteDialog = ForwardingMutableState({ mute }, { setMute(it) }),
            showEditGroupDialog = ForwardingMutableState({ editGroup }, { setEditGroup(it) }),
            showScheduleSheet = ForwardingMutableState({ schedule }, { setSchedule(it) }),
            inAppPickerKind = ForwardingMutableState({ pickerKind }, { setPickerKind(it) }),
        )
    }
    content.Content()
}
