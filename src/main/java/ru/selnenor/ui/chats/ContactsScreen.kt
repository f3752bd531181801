/*
 * Builds the contacts tab from two view models: it collects their state flows, merges the user's
 * contacts and private chat rooms into one sorted, search-filtered list, and passes that list with
 * its callbacks to DeviceContactsScreen. Tapping an entry that has a room marks the room read and
 * opens it. Otherwise the screen asks ChatsViewModel to open a private chat, and navigation
 * happens only when createdRoomId becomes non-null. Pending contact requests appear as extra tab
 * content, and the request the user picks is kept in local state to show a sheet over the screen.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.screen.AppContactEntry
import ru.selnenor.chat.ui.screen.DeviceContactsScreen
import ru.selnenor.chat.ui.theme.DeviceContactsColors
import ru.selnenor.chat.ui.util.shouldDisplayRoom
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun ContactsScreen(
    chatsViewModel: ChatsViewModel,
    viewModel: ContactsViewModel = hiltViewModel(),
    onBack: () -> Unit = {},
    onOpenChat: (roomId: String, roomName: String) -> Unit = { _, _ -> },
    onRecentCalls: () -> Unit = {},
) {
    val context = LocalContext.current
    val deviceColors = LocalAppColors.current
    // The theme colours are remapped into DeviceContactsColors only when deviceColors changes, so
    // recomposition reuses the same object.
    val familyColors = remember(deviceColors) {
        DeviceContactsColors(
            background = deviceColors.scaffold,
            headerBg = deviceColors.surfaceVariant,
            cardBg = deviceColors.cardBg,
            textPrimary = deviceColors.textPrimary,
            textSecondary = deviceColors.textSecondary,
            accent = deviceColors.primary,
            divider = deviceColors.divider
        )
    }
    val uiState by viewModel.uiState.collectAsState()
    val appContacts by viewModel.appContacts.collectAsState()
    val chatsUiState by chatsViewModel.uiState.collectAsState()
    val familyUiState by chatsViewModel.familyUiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The merged list is rebuilt only when contacts, rooms, the current user or the search query
    // change. The same query also drives viewModel.filteredContacts for device contacts.
    val allAppEntries = remember(appContacts, chatsUiState.rooms, chatsUiState.currentUserId, uiState.searchQuery) {
        buildAppContactEntries(
            contacts = appContacts,
            rooms = chatsUiState.rooms,
            currentUserId = chatsUiState.currentUserId,
            query = uiState.searchQuery
        )
    }
    val pendingRequests = remember(familyUiState.incomingRequests, familyUiState.outgoingRequests) {
        familyUiState.pendingContactRequests()
    }
    // A non-null value shows the request sheet at the bottom of this function, and dismissing the
    // sheet sets it back to null.
    var selectedRequest by remember { mutableStateOf<ContactRequestSummary?>(null) }
    // An approved request makes a new contact, so the list is fetched again as requests change.
    LaunchedEffect(pendingRequests) { viewModel.refreshAppContacts(source = "requests_changed") }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshAppContacts(source = "tab_open")
        chatsViewModel.loadData()
    }

    // The title is read before clearNavigatedRoom is called. Once createdRoomId changes back to
    // null, this effect runs again and finds nothing to do, so the same room is not reopened.
    LaunchedEffect(chatsUiState.createdRoomId) {
        chatsUiState.createdRoomId?.let { roomId ->
            val roomName = chatsUiState.createdRoomTitle.orEmpty()
            chatsViewModel.clearNavigatedRoom()
            onOpenChat(roomId, roomName)
        }
    }

    ContactNoticeSnackbarEffect(familyUiState, chatsViewModel, snackbarHostState)

    // When there are no pending requests this is null, so DeviceContactsScreen gets no extra tab
    // content; otherwise it is a lambda that draws the section.
    val appContactsTabContent: (@Composable () -> Unit)? = if (pendingRequests.isEmpty()) null else {
        {
            PendingRequestsSection(
                requests = pendingRequests,
                uiState = familyUiState,
                onOpenRequest = { selectedRequest = it }
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        DeviceContactsScreen(
            uiState = uiState,
            filteredContacts = viewModel.filteredContacts,
            colors = familyColors,
            inviteShareText = stringResource(
                R.string.contacts_invite_message,
                "https://app.example/download"
            ),
            onPermissionResult = { granted -> viewModel.onPermissionResult(granted, context.contentResolver) },
            onSearchChanged = viewModel::onSearchChanged,
            onBack = onBack,
            onRecentCalls = onRecentCalls,
            appContacts = allAppEntries,
            onAppContactClick = { entry ->
                val existingChatRoomId = entry.roomId
                if (existingChatRoomId != null) {
                    chatsViewModel.markAsRead(existingChatRoomId)
                    onOpenChat(existingChatRoomId, entry.name)
                } else {
                    // This branch does not navigate by itself; opening the chat relies on the
                    // createdRoomId effect above.
                    chatsViewModel.openPrivateChatWith(entry.userId, entry.name)
                }
            },
            appContactsTabContent = appContactsTabContent
        )
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 24.dp)
        )
    }

    selectedRequest?.let { request ->
        ContactRequestSheetHost(
            request = request,
            uiState = familyUiState,
            chatsViewModel = chatsViewModel,
            onDismiss = { selectedRequest = null }
        )
    }
}

/**
 * Entries from private rooms are added before entries from contacts, and distinctBy keeps the
 * first one per userId. So if user u1 is both in a private room and in the contacts, only the room
 * entry with its roomId survives, and tapping it opens that room.
 */
private fun buildAppContactEntries(
    contacts: List<ContactSummary>,
    rooms: List<ChatRoom>,
    currentUserId: String?,
    query: String
): List<AppContactEntry> = buildList {
    // Приоритет: кого уже знаем по реальным private room.
    if (!currentUserId.isNullOrBlank()) {
        // Rooms are skipped when there is no current user id, because the other member is found by
        // comparing against it.
        rooms
            .asSequence()
            .filter { it.type == "private" && shouldDisplayRoom(it, currentUserId) }
            .forEach { room ->
                val other = room.members.orEmpty()
                    .firstOrNull { it.userId != currentUserId && !it.isBot }
                    ?: return@forEach
                // The email is used only when the name is empty. A name of "  " is kept and then
                // dropped by the blank check below.
                val title = other.name.ifEmpty { other.email }
                if (title.isBlank()) return@forEach
                add(
                    AppContactEntry(
                        userId = other.userId,
                        name = title,
                        username = other.username,
                        roomId = room.id
                    )
                )
            }
    }

    // Contact entries always carry a null roomId, so tapping them goes through
    // openPrivateChatWith.
    contacts.forEach { contact ->
        val title = contact.displayName.ifBlank { contact.username }
        if (title.isBlank()) return@forEach
        add(
            AppContactEntry(
                userId = contact.userId,
                name = title,
                username = contact.username,
                roomId = null
            )
        )
    }
}
    // The first entry per user wins.
    .distinctBy { it.userId }
    .sortedBy { it.name.lowercase(Locale.ROOT) }
    .filter { entry ->
        val q = query.trim().lowercase(Locale.ROOT)
        // An empty or whitespace-only query keeps every entry, and a null username never matches.
        // For example, the query " An " becomes "an" and matches the name "Anna" or the username
        // "dan".
        q.isEmpty() ||
            entry.name.lowercase(Locale.ROOT).contains(q) ||
            (entry.username?.lowercase(Locale.ROOT)?.contains(q) == true)
    }
