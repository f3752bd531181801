package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.components.ChatFoldersTabRow
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens

/**
 * The folder strip above the chat list. With no folders it is only a "create folder" button;
 * otherwise the folder tabs, whose menus edit, delete or reorder a folder. Create and edit only
 * report the request; the caller opens the editor.
 */
@Composable
internal fun FolderActionsRow(
    uiState: BaseChatsUiState,
    appColors: AppColors,
    listColors: ChatListColors,
    onSelectFolder: (String?) -> Unit,
    onCreateFolder: () -> Unit,
    onEditFolder: (ChatFolder) -> Unit,
    onDeleteFolder: (ChatFolder) -> Unit,
    onReorderFolders: () -> Unit,
) {
    if (uiState.folders.isEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenPadH, vertical = Dimens.space2),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onCreateFolder) {
                CreateFolderButtonContent(appColors)
            }
        }
    } else {
        ChatFoldersTabRow(
            folders = uiState.folders,
            selectedFolderId = uiState.selectedFolderId,
            colors = listColors,
            onSelectFolder = onSelectFolder,
            onCreateFolder = onCreateFolder,
            onEditFolder = onEditFolder,
            onDeleteFolder = onDeleteFolder,
            onReorderFolders = onReorderFolders,
        )
    }
}
