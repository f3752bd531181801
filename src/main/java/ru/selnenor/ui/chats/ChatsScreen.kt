/*
 * Builds the main chat list screen and the popups and sheets layered over it. ChatsScreen collects
 * the chat view model's UI state and family state. It narrows the rooms first to the displayable
 * ones and then to the selected folder, and passes them to ChatsListScreen along with its header,
 * empty-state, top-bar and overlay slots. Every way of opening a room (list tap, search,
 * discovery, saved messages, newly created room) ends in the local openChat, which logs the tap
 * and navigates with a fresh trace id. Dialogs and sheets are driven either by remembered local
 * flags or by view-model flags that the screen clears through consume calls.
 */
package ru.selnenor.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.components.applyFolderFilter
import ru.selnenor.chat.ui.screen.ChatsListScreen
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.chat.ui.util.shouldDisplayRoom
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun ChatsScreen(
    onNavigateToChat: (roomId: String, title: String, traceId: String) -> Unit,
    onContacts: () -> Unit = {},
    onFamily: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    themeMode: ThemeMode = ThemeMode.DEFAULT,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    systemBottomInset: Dp = 0.dp,
    isExpandedLayout: Boolean = false,
    onCreateGroup: (() -> Unit)? = null,
    onBots: (() -> Unit)? = null,
    onPremium: (() -> Unit)? = null,
    showChildrenMenu: Boolean = true,
    viewModel: ChatsViewModel = hiltViewModel()
) {
    val colors = LocalAppColors.current
    // Computed once per composition and spread into the CompositionLocalProvider of each dialog
    // slot further down, so every popup gets the same providers.
    val popupLocaleProviders = localePopupProviders()
    val screenTitle = stringResource(R.string.screen_chat_title)

    // Rebuilt only when the palette instance changes, such as on a theme switch.
    val chatListColors = remember(colors) { chatListColorsOf(colors) }

    val stateHolder = viewModel.uiState.collectAsState()
    val state by stateHolder
    val familyState by viewModel.familyUiState.collectAsState()
    val rooms = state.rooms
    val currentUserId = state.currentUserId
    // Keyed on the same values that the lambda reads through state, so the filter runs again only
    // when the room list or the user id changes. This list ignores the folder and is what search
    // and the folder editor receive.
    val displayableRooms = remember(rooms, currentUserId) {
        state.rooms.filter { shouldDisplayRoom(it, state.currentUserId) }
    }
    // Yields null when selectedFolderId matches no folder, and applyFolderFilter receives that
    // null.
    val selectedFolder = remember(state.folders, state.selectedFolderId) {
        state.folders.find { it.id == state.selectedFolderId }
    }
    // The second narrowing stage, run on the already displayable rooms. Only its result is shown
    // in the main list and counted in the logs.
    val filteredRooms = remember(displayableRooms, selectedFolder, state.currentUserId) {
        applyFolderFilter(displayableRooms, selectedFolder, state.currentUserId)
    }

    // Adds a tracing id to every chat opening
    fun openChat(roomId: String, title: String) {
        ru.selnenor.ui.chats.openChat(viewModel = viewModel, onNavigateToChat = onNavigateToChat, roomId = roomId, title = title)
    }

    // Closed, Creating or Editing(folder). FolderEditSheet at the bottom is always composed with this
    // value, and resetting it to Closed is the only way to dismiss it.
    var folderEditState by remember { mutableStateOf<FolderEditState>(FolderEditState.Closed) }
    var showReorderFolders by remember { mutableStateOf(false) }
    var childrenExpanded by remember { mutableStateOf(false) }
    // Recomputed only when either request list changes. The banner in the header is hidden while
    // the result is empty.
    val pendingRequests = remember(familyState.incomingRequests, familyState.outgoingRequests) {
        familyState.pendingContactRequests()
    }
    var requestsExpanded by remember { mutableStateOf(false) }
    var discoverPeopleOpen by remember { mutableStateOf(false) }
    var newMessageSheetOpen by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    // Non-null while the quick-action sheet for that request is shown, and set back to null by the
    // sheet's dismiss.
    var openingContactRequest by remember { mutableStateOf<ContactRequestSummary?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val savedTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_fallback_title)
    var menuExpanded by remember { mutableStateOf(false) }

    // Opens the "saved messages" room, or reloads the list when it isn't there yet
    fun openSavedMessages() {
        ru.selnenor.ui.chats.openSavedMessages(
            viewModel = viewModel,
            savedTitle = savedTitle,
            chatFallbackTitle = fallbackTitle,
            uiState = stateHolder,
            onNavigate = onNavigateToChat,
        )
    }

    // Non-null while the delete confirmation dialog is open for that room.
    var roomPendingDelete by remember { mutableStateOf<ChatRoom?>(null) }
    // Non-null while the clear-history confirmation is open; the dialog's buttons clear it.
    val pendingWipeRoom = remember { mutableStateOf<ChatRoom?>(null) }

    // Runs again whenever the loading flag or the visible count changes, for example once when
    // loading starts and again when loading finishes with 12 rooms.
    LaunchedEffect(state.isLoading, filteredRooms.size) {
        viewModel.logChatListState(isLoading = state.isLoading, roomCount = filteredRooms.size)
    }

    // Reload the list whenever the screen comes back, except for the first resume
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Local to this effect, so it starts over as false whenever lifecycleOwner changes and the
        // effect restarts.
        var resumedOnce = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // When the observer is added to a lifecycle that is already resumed, the lifecycle
                // replays the events up to its current state, including ON_RESUME. That catch-up
                // event is skipped here, so only later returns to the screen reload.
                if (!resumedOnce) {
                    resumedOnce = true
                } else {
                    viewModel.loadData()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the screen leaves composition or the owner changes, so no
        // reloads are triggered for a screen that is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Open newly created chat room
    LaunchedEffect(state.createdRoomId) {
        // A null id ends the effect. Because the key goes from null to an id, a room created later
        // relaunches the effect even if it has the same id as before.
        val roomId = state.createdRoomId ?: return@LaunchedEffect
        // Cleared before navigating, so the view model no longer reports this room and will not
        // request opening it a second time.
        viewModel.consumeCreatedRoom()
        openChat(roomId, screenTitle)
    }

    // Show notices in snackbar
    LaunchedEffect(state.notice) {
        // Cleared after showSnackbar, which suspends until the snackbar is dismissed, so the
        // notice stays in state while it shows. A new notice changes the key, which cancels this
        // coroutine and the pending snackbar with it.
        val notice = state.notice ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(notice)
        viewModel.consumeNotice()
    }

    ContactNoticeSnackbarEffect(familyState, viewModel, snackbarHostState)

    // Keyed on the boolean and not the size, so the log fires only when the list goes from empty
    // to non-empty. Going from 0 to 3 logs 3, while going from 3 to 5 logs nothing.
    LaunchedEffect(filteredRooms.isNotEmpty()) {
        if (filteredRooms.isNotEmpty()) {
            viewModel.logChatListShown(filteredRooms.size)
        }
    }

    val searchPlaceholder = stringResource(R.string.chats_search_bar_hint)

    // The main list gets the folder-filtered rooms, and opening a room from it marks the room read
    // before navigating.
    ChatsListScreen(
        state = state,
        visibleRooms = filteredRooms,
        colors = chatListColors,
        onSearchClick = { searchOpen = true },
        onRoomClick = { room ->
            viewModel.markAsRead(room.id)
            val chatTitle = getChatTitle(room, state.currentUserId, savedTitle, fallbackTitle)
            openChat(room.id, chatTitle)
        },
        searchQuery = searchPlaceholder,
        onRoomPressDown = viewModel::prefetchSingle,
        roomMenuContent = { room, onDismiss ->
            RoomContextMenu(
                room = room,
                onDismiss = onDismiss,
                uiState = state,
                viewModel = viewModel,
                onWipeClick = { pendingWipeRoom.value = room },
                onDeleteClick = { roomPendingDelete = room }
            )
        },
        header = {
            Column {
                SelnenorTopAppBar(
                    title = stringResource(R.string.nav_chats),
                    showDivider = true,
                    actions = {
                        ChatsTopBarActions(
                            menuExpanded = menuExpanded,
                            onMenuExpandedChange = { menuExpanded = it },
                            popupLocaleProviders = popupLocaleProviders,
                            themeMode = themeMode,
                            onThemeModeChange = onThemeModeChange,
                            onContacts = onContacts,
                            onFamily = onFamily,
                            onSettings = onSettings,
                            onSavedMessages = { openSavedMessages() },
                            onCreateGroup = onCreateGroup,
                            onBots = onBots,
                            onPremium = onPremium,
                        )
                    }
                )
                // Tapping a request stores it in openingContactRequest, which opens
                // ContactRequestSheetHost below.
                if (pendingRequests.isNotEmpty()) {
                    ContactRequestsBanner(
                        requests = pendingRequests,
                        colors = chatListColors,
                        expanded = requestsExpanded,
                        onExpandedChange = { requestsExpanded = it },
                        onRequestClick = { openingContactRequest = it }
                    )
                }
                if (showChildrenMenu && familyState.children.isNotEmpty()) {
                    // Tapping a child only calls viewModel.openDirectChat. This screen never calls
                    // openChat directly for a child.
                    ChildrenQuickAccess(
                        children = familyState.children,
                        isExpanded = childrenExpanded,
                        onToggle = { childrenExpanded = it },
                        onChildClick = { child -> viewModel.openDirectChat(child.id) }
                    )
                }
                // Shown even when the list is empty. Create and Edit only change folderEditState,
                // which FolderEditSheet picks up.
                FolderActionsRow(
                    uiState = state,
                    appColors = colors,
                    listColors = chatListColors,
                    onSelectFolder = viewModel::selectFolder,
                    onCreateFolder = { folderEditState = FolderEditState.Creating },
                    onEditFolder = { folderEditState = FolderEditState.Editing(it) },
                    onDeleteFolder = { viewModel.deleteFolder(it.id) },
                    onReorderFolders = { showReorderFolders = true }
                )
            }
        },
        emptyContent = {
            ChatsEmptyState(
                appColors = colors,
                compact = isExpandedLayout,
                familyState = familyState,
                onContacts = onContacts,
                onFindPeople = { discoverPeopleOpen = true }
            )
        },
        bottomPadding = systemBottomInset,
        overlay = {
            FloatingActionButton(
                onClick = { newMessageSheetOpen = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = systemBottomInset + 16.dp),
                containerColor = colors.teal
            ) {
                // Decorative icon with no content description.
                Icon(Icons.Default.Edit, contentDescription = null, tint = colors.textOnAccent)
            }
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = systemBottomInset)
            )
            if (showReorderFolders) {
                // Every drop commits the new order; closing only hides the screen.
                FolderReorderScreen(
                    initialFolders = state.folders,
                    onCommit = { viewModel.reorderFolders(it) },
                    onClose = { showReorderFolders = false }
                )
            }
            if (searchOpen) {
                ChatSearchScreen(
                    rooms = displayableRooms,
                    currentUserId = state.currentUserId.orEmpty(),
                    chatListColors = chatListColors,
                    onBack = { searchOpen = false },
                    onOpenRoom = { room ->
                        searchOpen = false
                        viewModel.markAsRead(room.id)
                        openChat(room.id, getChatTitle(room, state.currentUserId, savedTitle, fallbackTitle))
                    },
                    onOpenDiscoveredUser = { roomId, title ->
                        searchOpen = false
                        viewModel.loadData()
                        openChat(roomId, title)
                    }
                )
            }
        }
    )

    if (discoverPeopleOpen) {
        // Both closing and picking a user reload the rooms, since new rooms may have been created
        // while the sheet was open.
        UserDiscoverySheet(
            onDismiss = {
                discoverPeopleOpen = false
                viewModel.loadData()
            },
            onOpenChat = { roomId, title ->
                discoverPeopleOpen = false
                viewModel.loadData()
                openChat(roomId, title)
            }
        )
    }

    if (newMessageSheetOpen) {
        // Each action closes this sheet before acting. Find people hands over to the discovery
        // sheet by setting its flag.
        NewMessageSheet(
            onDismiss = { newMessageSheetOpen = false },
            onContacts = {
                newMessageSheetOpen = false
                onContacts()
            },
            onFindPeople = {
                newMessageSheetOpen = false
                discoverPeopleOpen = true
            }
        )
    }

    // The title is resolved the same way as in the list and inserted into the dialog text.
    // Confirming deletes the room by id and closes the dialog, while dismissing only closes it.
    roomPendingDelete?.let { room ->
        val chatTitle = getChatTitle(room, state.currentUserId, savedTitle, fallbackTitle)
        AlertDialog(
            onDismissRequest = { roomPendingDelete = null },
            confirmButton = {
                CompositionLocalProvider(*popupLocaleProviders) {
                    TextButton(
                        onClick = {
                            viewModel.deleteRoom(room.id)
                            roomPendingDelete = null
                        }
                    ) { Text(stringResource(R.string.chats_dialog_delete_confirm)) }
                }
            },
            dismissButton = {
                CompositionLocalProvider(*popupLocaleProviders) {
                    TextButton(onClick = { roomPendingDelete = null }) {
                        Text(stringResource(R.string.chats_dialog_abort))
                    }
                }
            },
            title = {
                CompositionLocalProvider(*popupLocaleProviders) {
                    Text(stringResource(R.string.chats_dialog_delete_title))
                }
            },
            text = {
                CompositionLocalProvider(*popupLocaleProviders) {
                    Text(stringResource(R.string.chats_dialog_delete_text, chatTitle))
                }
            }
        )
    }

    // The wipe confirmation is built from the shared slot classes; each button clears
    // pendingWipeRoom, and only the confirm button wipes.
    pendingWipeRoom.value?.let { room ->
        AlertDialog(
            onDismissRequest = { pendingWipeRoom.value = null },
            confirmButton = { ChatsScreenWipeLocaleContent(popupLocaleProviders, viewModel, room, pendingWipeRoom)() },
            dismissButton = { ChatsScreenCancelLocaleContent(popupLocaleProviders, pendingWipeRoom)() },
            title = {
                CompositionLocalProvider(*popupLocaleProviders) {
                    Text(stringResource(R.string.chats_wipe_title))
                }
            },
            text = { ChatsScreenLocaleContent(popupLocaleProviders)() }
        )
    }

    // Composed on every pass, with visibility decided by editState. The result callbacks are
    // passed unchanged to the view model, so the sheet learns the outcome of create, update or
    // delete through onResult.
    FolderEditSheet(
        state = folderEditState,
        availableRooms = displayableRooms,
        currentUserId = state.currentUserId,
        onDismiss = { folderEditState = FolderEditState.Closed },
        onCreate = { request, onResult -> viewModel.createFolder(request, onResult) },
        onUpdate = { folderId, request, onResult -> viewModel.updateFolder(folderId, request, onResult) },
        onDelete = { folderId, onResult -> viewModel.deleteFolder(folderId, onResult) }
    )

    // Shown for as long as the view model keeps folderUpsellPending set. Dismissing clears the
    // flag through consumeFolderUpsell, and confirming calls onSettings.
    if (state.folderUpsellPending) {
        val folderLimitTitle = stringResource(R.string.chats_folder_limit_title)
        val folderLimitText = stringResource(R.string.chats_folder_limit_text)
        PremiumUpsellDialog(
            featureKey = "chats",
            reason = "folder_limit",
            message = folderLimitText,
            onDismiss = { viewModel.consumeFolderUpsell() },
            onUpgrade = { onSettings?.invoke() },
            title = folderLimitTitle
        )
    }

    // Same pattern as the folder upsell, with its own flag, its own source tag and
    // consumePinUpsell.
    if (state.pinUpsellPending) {
        val pinLimitTitle = stringResource(R.string.chats_pin_limit_title)
        val pinLimitText = stringResource(R.string.chats_pin_limit_text)
        PremiumUpsellDialog(
            featureKey = "chats",
            reason = "pin_limit",
            message = pinLimitText,
            onDismiss = { viewModel.consumePinUpsell() },
            onUpgrade = { onSettings?.invoke() },
            title = pinLimitTitle
        )
    }

    // Contact request quick actions (bottom sheet)
    openingContactRequest?.let { requestForSheet ->
        ContactRequestSheetHost(
            request = requestForSheet,
            uiState = familyState,
            chatsViewModel = viewModel,
            onDismiss = { openingContactRequest = null }
        )
    }
}

/**
 * Children Quick Access Panel
 *
 * A collapsible panel with the children's avatars; tapping the panel toggles it.
 */
@Composable
internal fun ChildrenQuickAccess(
    children: List<Child>,
    isExpanded: Boolean,
    onToggle: (Boolean) -> Unit,
    onChildClick: (Child) -> Unit
) {
    // The whole column is one click target, so a tap anywhere, including padding, flips the
    // current state through onToggle.
    val appColors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = { onToggle(!isExpanded) })
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content lambda uses the animated expanded value rather than isExpanded, so the
        // outgoing layout keeps its old state while the transition runs.
        AnimatedContent(targetState = isExpanded) { expanded ->
            ChildrenQuickAccessContent(
                expanded = expanded,
                children = children,
                onChildClick = onChildClick,
                colors = appColors
            )
        }
    }
}

/**
 * Draws a gradient ring around an initial. The inner circle is 6.dp smaller than the outer one,
 * which leaves a 3.dp ring on each side; for example, size 40.dp gives a 34.dp inner circle.
 */
@Composable
fun ChildAvatar(
    child: Child,
    size: Dp,
    textSize: TextUnit
) {
    val appColors = LocalAppColors.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(appColors.gradientStart, appColors.gradientEnd)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(size - 6.dp)
                .clip(CircleShape)
                .background(appColors.cardBg),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = (child.name.ifEmpty { child.email }).take(1).uppercase(),
                color = appColors.textPrimary,
                fontSize = textSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A full-screen search overlay that combines a local filter over the given rooms with the remote
 * user results from UserDiscoveryViewModel. It ends through onBack, onOpenRoom or
 * onOpenDiscoveredUser.
 */
@Composable
internal fun ChatSearchScreen(
    rooms: List<ChatRoom>,
    currentUserId: String,
    chatListColors: ChatListColors,
    onBack: () -> Unit,
    onOpenRoom: (ChatRoom) -> Unit,
    onOpenDiscoveredUser: (roomId: String, title: String) -> Unit,
    viewModel: UserDiscoveryViewModel = hiltViewModel()
) {
    val appColors = LocalAppColors.current
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val focusRequester = remember { FocusRequester() }
    val savedTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_fallback_title)

    // Matches by chat title, and for private chats also by the other members' usernames
    val filteredRooms = remember(query, rooms, currentUserId) {
        // The query is trimmed, so " ann " is matched as "ann" and would find a chat titled
        // "Anna". A blank query returns every room unfiltered.
        val q = query.trim()
        if (q.isEmpty()) rooms
        else {
            rooms.filter { room ->
                val title = getChatTitle(room, currentUserId, savedTitle, fallbackTitle)
                title.contains(q, ignoreCase = true) ||
                    (room.type == "private" && room.members?.any { member ->
                        member.userId != currentUserId && member.username?.contains(q, ignoreCase = true) == true
                    } == true)
            }
        }
    }
    val discoveryStateHolder = viewModel.uiState.collectAsState()
    val discoveryState by discoveryStateHolder
    // The ids of users who already share a private room with the current user, taken from the
    // first member of each private room that is not the current user.
    val existingDirectUserIds = remember(rooms, currentUserId) {
        rooms.asSequence()
            .filter { it.type == "private" }
            .mapNotNull { room -> room.members?.firstOrNull { it.userId != currentUserId }?.userId }
            .toSet()
    }
    val newDiscoveryResults = remember(discoveryState.results, existingDirectUserIds) {
        // Drops remote results for users with an existing private room, so a person is not listed
        // both as a local chat and as a new contact.
        discoveryState.results.filter { it.userId !in existingDirectUserIds }
    }

    LaunchedEffect(discoveryState.navigateToRoomId) {
        // Navigation is consumed before the callback so the same room id does not trigger a second
        // open. A missing title is passed on as an empty string.
        val roomId = discoveryState.navigateToRoomId ?: return@LaunchedEffect
        viewModel.consumeNavigation()
        onOpenDiscoveredUser(roomId, discoveryState.navigateToTitle.orEmpty())
    }

    DisposableEffect(Unit) {
        // hiltViewModel ties the discovery view model to the enclosing ViewModelStoreOwner, so it
        // can outlive this overlay. Clearing the search when the overlay leaves composition stops
        // old results from appearing the next time search opens.
        onDispose { viewModel.clearSearch() }
    }

    // Registered while the overlay is composed, and it turns system back into closing search
    // instead of leaving the chat screen.
    BackHandler { onBack() }

    LaunchedEffect(Unit) {
        // Runs once after the first composition, when the requester has been attached inside
        // ChatSearchScreenContent, so the field gains focus as soon as search opens.
        focusRequester.requestFocus()
    }

    // Requires that no remote search is running, so the empty message does not show while results
    // may still be arriving.
    val noResults = query.isNotBlank() && filteredRooms.isEmpty() && newDiscoveryResults.isEmpty() && !discoveryState.isSearching
    val chatsSearchGlobalHeader = stringResource(R.string.chats_search_global_header)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = appColors.scaffold
    ) {
        ChatSearchScreenContent(
            filtered = filteredRooms,
            colors = chatListColors,
            currentUserId = currentUserId,
            onOpenChat = onOpenRoom,
            globalResults = newDiscoveryResults,
            userState = discoveryStateHolder,
            globalHeader = chatsSearchGlobalHeader,
            userVm = viewModel,
            showEmpty = noResults,
            appColors = appColors,
            onClose = onBack,
            focusRequester = focusRequester,
            query = queryState
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewMessageSheet(
    onDismiss: () -> Unit,
    onContacts: () -> Unit,
    onFindPeople: () -> Unit
) {
    val appColors = LocalAppColors.current
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val popupLocaleProviders = localePopupProviders()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = appColors.cardBg
    ) {
        // Wraps all of the sheet content, because the sheet places its content itself, outside
        // ChatsScreen's own layout.
        CompositionLocalProvider(*popupLocaleProviders) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp)
            ) {
                Text(
                    text = stringResource(R.string.chats_new_message_title),
                    color = appColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                )
                NewMessageAction(
                    icon = Icons.Default.Contacts,
                    label = stringResource(R.string.chats_new_message_contacts),
                    onClick = onContacts
                )
                NewMessageAction(
                    icon = Icons.Default.PersonSearch,
                    label = stringResource(R.string.chats_new_message_find_people),
                    onClick = onFindPeople
                )
            }
        }
    }
}

@Composable
internal fun NewMessageAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit
) {
    val appColors = LocalAppColors.current
    // The full-width row is the click target, and the padding is applied after clickable so it
    // lies inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(appColors.primary.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = appColors.primary,
                modifier = Modifier.size(22.dp)
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Text(label, fontSize = 16.sp, color = appColors.textPrimary)
    }
}
