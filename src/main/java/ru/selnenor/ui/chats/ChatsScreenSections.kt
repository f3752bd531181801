/*
 * Renders the stacked header above the chat list from state holders owned by the caller. It reads
 * family and base UI state and writes user choices back into the caller's MutableState holders, or
 * forwards them to ChatsViewModel, so that a tapped request, a folder edit, a reorder request or a
 * strip toggle is handled elsewhere. The request and children sections appear only when their
 * lists are non-empty, while the folder area always shows either the tab row or a lone create
 * button.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.components.ChatFoldersTabRow
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.AppColors

/** Top-of-list sections — pending contact requests, folder tabs, collapsible children strip. */
@Composable
internal fun ChatsScreenSections(
    pendingRequests: List<ContactRequestSummary>,
    listColors: ChatListColors,
    viewModel: ChatsViewModel,
    colors: AppColors,
    familyState: State<FamilyChatsUiState>,
    selectedRequest: MutableState<ContactRequestSummary?>,
    uiState: State<BaseChatsUiState>,
    folderEditState: MutableState<FolderEditState>,
    showReorderFolders: MutableState<Boolean>,
    isContactsExpanded: MutableState<Boolean>,
) {
    if (pendingRequests.isNotEmpty()) {
        // The tapped request is only stored in selectedRequest, and processingRequestId is passed
        // through from family state.
        PendingRequestSection(
            requests = pendingRequests,
            processingRequestId = familyState.value.processingRequestId,
            onRequestClick = remember { { selectedRequest.value = it } },
        )
        // Each keyless remember keeps its first lambda, which writes through the captured holder,
        // so it stays correct only while the caller passes the same holder objects.
        Spacer(Modifier.height(8.dp))
    }

    // The bare create button needs both no folders and a closed editor; with an empty list while
    // Creating or Editing, the else branch shows ChatFoldersTabRow with no folders.
    if (uiState.value.folders.isEmpty() && folderEditState.value == FolderEditState.Closed) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Setting Creating makes the condition above false, so the next recomposition swaps
            // this button for the tab row.
            TextButton(onClick = remember { { folderEditState.value = FolderEditState.Creating } }) {
                CreateFolderButtonContent(colors)
            }
        }
    } else {
        // Only the select and delete callbacks are keyed on viewModel, so a different view model
        // gets fresh lambdas; the others touch only state holders.
        ChatFoldersTabRow(
            folders = uiState.value.folders,
            selectedFolderId = uiState.value.selectedFolderId,
            colors = listColors,
            onSelectFolder = remember(viewModel) { { viewModel.selectFolder(it) } },
            onCreateFolder = remember { { folderEditState.value = FolderEditState.Creating } },
            onEditFolder = remember { { folder: ChatFolder ->
                folderEditState.value = FolderEditState.Editing(folder)
            } },
            onDeleteFolder = remember(viewModel) { { folder: ChatFolder ->
                viewModel.deleteFolder(folder.id)
            } },
            onReorderFolders = remember { { showReorderFolders.value = true } },
        )
        Spacer(Modifier.height(4.dp))
    }

    if (familyState.value.children.isNotEmpty()) {
        // onToggle stores whatever expanded value the strip reports instead of inverting it here,
        // and a child tap opens the chat by the child's id and name.
        ChildrenQuickAccess(
            children = familyState.value.children,
            isExpanded = isContactsExpanded.value,
            onToggle = remember { { isContactsExpanded.value = it } },
            onChildClick = remember(viewModel) {
                { child: Child -> viewModel.openChatWithChild(child.id, child.name) }
            },
        )
        Spacer(Modifier.height(8.dp))
        // The inset divider closes the header only when the children strip is shown.
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = colors.divider,
        )
    }
}
