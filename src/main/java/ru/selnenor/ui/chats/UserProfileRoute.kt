/*
 * Connects the user-profile view model to its screen and to Android side effects. The route
 * collects uiState and runs one LaunchedEffect per one-shot field: chat navigation, call
 * navigation, a document to open, and a media-unavailable flag. Each effect tells the view model
 * to consume its field. Most screen callbacks are view-model methods passed straight through. Link
 * clicks are handled here instead, by opening the first URL found in the message.
 */
package ru.selnenor.ui.chats

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import java.io.File
import ru.selnenor.R
import ru.selnenor.chat.core.media.chatMediaContentUri
import ru.selnenor.chat.core.util.ChatLinkUtils
import ru.selnenor.chat.ui.screen.UserProfileScreen
import ru.selnenor.platform.core.intent.openExternalUrl
import ru.selnenor.platform.core.intent.openLocalFile
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.rememberChatUiColors

@Composable
fun UserProfileRoute(
    onBack: () -> Unit,
    onNavigateToChat: (roomId: String, peerName: String) -> Unit,
    onNavigateToCall: (calleeUid: String, calleeName: String, callType: String, chatId: String) -> Unit,
    viewModel: UserProfileViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    val chatColors = rememberChatUiColors()
    val ui by viewModel.uiState.collectAsState()

    // The effect restarts whenever navigateToChat changes. The view model is told to consume the
    // request before navigation runs.
    LaunchedEffect(ui.navigateToChat) {
        ui.navigateToChat?.let {
            viewModel.onChatNavigated()
            onNavigateToChat(it.roomId, it.title)
        }
    }
    LaunchedEffect(ui.navigateToCall) {
        ui.navigateToCall?.let {
            viewModel.onCallNavigated()
            // Arguments follow onNavigateToCall's order: callee id, callee name, call type, then
            // room id.
            onNavigateToCall(it.calleeId, it.calleeName, it.callType, it.roomId)
        }
    }
    LaunchedEffect(ui.documentToOpen) {
        // A null target means there is nothing to open, so the effect ends without consuming
        // anything.
        val target = ui.documentToOpen ?: return@LaunchedEffect
        val uri = chatMediaContentUri(context, File(target.path))
        val opened = context.openLocalFile(
            uri,
            target.mimeType,
            context.getString(R.string.chatdetail_open_file_chooser_title),
        )
        // openLocalFile returns false when the file could not be opened. Only in that case is a
        // toast shown.
        if (!opened) {
            Toast.makeText(context, R.string.chatdetail_open_file_failed, Toast.LENGTH_SHORT).show()
        }
        // The request is consumed whether or not opening succeeded, so a failed open shows one
        // toast and is not retried.
        viewModel.consumeDocumentOpen()
    }
    LaunchedEffect(ui.mediaUnavailable) {
        // The effect also runs when the flag is false, so this check limits the toast and the
        // consume call to the true case.
        if (ui.mediaUnavailable) {
            Toast.makeText(context, R.string.chatdetail_media_unavailable, Toast.LENGTH_SHORT).show()
            viewModel.consumeMediaUnavailable()
        }
    }

    UserProfileScreen(
        state = ui,
        colors = chatColors,
        accent = colors.accent,
        onBack = onBack,
        onChatClick = viewModel::openChat,
        onMuteClick = viewModel::toggleMute,
        onCallClick = viewModel::call,
        onSelectMediaTab = viewModel::selectMediaTab,
        onLoadMoreMedia = viewModel::loadMoreMedia,
        onMediaFileClick = viewModel::openDocument,
        onLinkClick = { message ->
            ChatLinkUtils.firstUrlIn(message.content)?.let { url ->
                context.openExternalUrl(url)
            }
        },
        onMediaMessageClick = viewModel::toggleAudioPlayback,
    )
}
