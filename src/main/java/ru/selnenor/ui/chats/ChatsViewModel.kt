/*
 * Drives the chats screen: it keeps rooms, folders and family data (children plus incoming and
 * outgoing contact requests) in two state flows, on top of the shared logic in BaseChatsViewModel.
 * On creation it reads the user id, starts loadData and refreshes folders, while a second
 * coroutine copies every folder emission into the chats state. applyCurrentUserIdSync can fill
 * state synchronously beforehand from the auth prefetch snapshot and a room snapshot, and it
 * records the user it did so for, which isWarmConsumedFor then reports. loadData fetches rooms,
 * children and requests, caches children in shared preferences, and falls back to that cache when
 * both rooms and children fail. Folder edits, room deletion and contact-request actions each run
 * in their own coroutine and report failures through the chats state's error field.
 */
package ru.selnenor.ui.chats

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.lang.reflect.Type
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import ru.selnenor.R
import ru.selnenor.chat.core.folder.ChatFolderRepository
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateChatFolderRequest
import ru.selnenor.chat.core.model.CreateChatFolderResult
import ru.selnenor.chat.core.model.UpdateChatFolderRequest
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.viewmodel.BaseChatsViewModel
import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.TokenManager
import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.data.repository.FamilyRepository
import ru.selnenor.data.session.AuthPrefetchHolder
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.ui.splash.SplashGate

/**
 * The base class gets a logging callback that turns a level string plus a new-session flag into
 * LogCollector calls, so it can log under this class's TAG.
 */
class ChatsViewModel @Inject constructor(
    chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    private val familyRepository: FamilyRepository,
    private val tokenManager: TokenManager,
    private val contactInboxState: ContactInboxState,
    private val log: LogCollector,
    chatSyncManager: ChatSyncManager,
    chatPrefetchManager: ChatPrefetchManager,
    private val authPrefetchHolder: AuthPrefetchHolder,
    private val folderRepository: ChatFolderRepository,
    @ApplicationContext private val context: Context
) : BaseChatsViewModel(chatRepository, chatSyncManager, chatPrefetchManager, tokenManager.userId, { level, message, isNewSession ->
    val ns = if (isNewSession) "Y" else "N"
    /**
     * The flag is passed as "Y" or "N" for every level except "d", which has no session argument.
     * Unknown levels go to info with the level in brackets: for level "v" and message "x", the
     * call is log.i(TAG, "[v] x", ns).
     */
    when (level) {
        "w" -> log.w(TAG, message, ns)
        "e" -> log.e(TAG, message, ns)
        "i" -> log.i(TAG, message, ns)
        "d" -> log.d(TAG, message)
        "iNow" -> log.iNow(TAG, message, ns)
        else -> log.i(TAG, "[$level] $message", ns)
    }
}) {
    /** Id, для которого auth-warm уже применён (семьи/запросы). */
    @Volatile
    private var authWarmConsumedForUserId: String? = null

    // Family state is written by read-copy-write from several coroutines: loadData, the request
    // actions and applyCurrentUserIdSync.
    private val _familyUiState = MutableStateFlow(FamilyChatsUiState())
    val familyUiState: StateFlow<FamilyChatsUiState> = _familyUiState

    // Gson serializes the children list into the offline cache and reads it back in loadFromCache.
    private val gson = Gson()
    // This private preferences file holds the last successfully loaded children under the key
    // "cache_children".
    private val prefs: SharedPreferences =
        context.getSharedPreferences("offline_cache", Context.MODE_PRIVATE)

    // The two coroutines run independently, so folder emissions can reach the state before or
    // after the first data load.
    init {
        // The user id is awaited first so currentUserId is set before loading. loadData launches
        // its own job and returns at once, so folderRepository.refresh() runs alongside the data
        // load rather than after it.
        viewModelScope.launch {
            loadCurrentUserIdBlocking()
            loadData()
            folderRepository.refresh()
        }
        // This collector stays alive for the life of the scope and replaces the folders in the
        // chats state on every emission, including those caused by create, update, delete and
        // reorder.
        viewModelScope.launch {
            folderRepository.foldersFlow.collect { folders ->
                _uiState.value = _uiState.value.copy(folders = folders)
                log.i(TAG, "event=folder_flow_emit count=${folders.size}")
            }
        }
    }

    /** Из карточки профиля ребёнка: открыть существующий чат или создать новый. */
    fun openChatWithChild(childId: String, childName: String) {
        openPrivateChatWith(childId, childName)
    }

    /**
     * Мгновенная гидратация из [AuthPrefetchHolder].
     *
     * Заполняет синхронно:
     *  - `currentUserId` (если отличается от текущего);
     *  - `rooms` через [ChatRepository.snapshotRooms], если список комнат пуст
     *    и снимок успевает вернуться за 100ms;
     *  - `familyUiState.children` / `incomingRequests` / `outgoingRequests`,
     *    если есть снимок.
     *
     * Async [loadData] всё равно поедет после — он подтянет
     * свежие комнаты/счётчики/requests.
     *
     * @return true если snapshot был найден и применён, false иначе.
     */
    fun applyCurrentUserIdSync(userId: String): Boolean {
        // The pair returned by the holder gives children and requests; either part may be null,
        // and each null part leaves the matching family field unchanged.
        val (freshChildren, freshRequests) = authPrefetchHolder.consume()
        // A room snapshot is asked for only while no rooms are shown, so rooms that are already
        // loaded are never replaced by an older snapshot.
        val snapshotRooms = if (_uiState.value.rooms.isEmpty()) {
            // snapshotRooms() — suspend, дёргаем через runBlocking с
            // жёстким таймаутом 100ms.
            runCatching {
                // runBlocking holds the calling thread until the snapshot returns, for at most 100
                // ms. A timeout yields null, and runCatching turns any exception into null as
                // well.
                runBlocking {
                    withTimeoutOrNull(100L) {
                        chatRepository.snapshotRooms()
                    }
                }
            }.getOrNull()
        } else null

        // Only the prefetch snapshot counts as a hit. A room snapshot alone does not make this
        // method return true or mark the user as warm-consumed.
        val anyHit = freshChildren != null || freshRequests != null

        // ========== UI-state применение ==========
        val uiBefore = _uiState.value
        var uiAfter = uiBefore
        // Each change is applied to a local copy, so the chats state is written at most once, and
        // only when something differs.
        if (uiAfter.currentUserId != userId) {
            uiAfter = uiAfter.copy(currentUserId = userId)
        }
        // An empty snapshot is treated like no snapshot, which keeps the current empty list and
        // loading state.
        if (snapshotRooms != null && snapshotRooms.isNotEmpty()) {
            uiAfter = uiAfter.copy(rooms = snapshotRooms)
        }
        // Loading is cleared only when children came from the snapshot. Rooms or requests alone
        // leave the spinner to loadData.
        if (freshChildren != null) {
            uiAfter = uiAfter.copy(isLoading = false)
        }
        if (uiAfter != uiBefore) {
            _uiState.value = uiAfter
        }

        // Example: children present but requests null keeps the current incoming and outgoing
        // lists and replaces only the children.
        if (anyHit) {
            val familyBefore = _familyUiState.value
            val nextChildren = freshChildren ?: familyBefore.children
            val nextIncoming = freshRequests?.incoming ?: familyBefore.incomingRequests
            val nextOutgoing = freshRequests?.outgoing ?: familyBefore.outgoingRequests
            _familyUiState.value = familyBefore.copy(
                children = nextChildren,
                incomingRequests = nextIncoming,
                outgoingRequests = nextOutgoing
            )
        }

        // Recording the user here is what makes isWarmConsumedFor return true for this id. In the
        // log, -1 marks a part that was absent.
        if (anyHit) {
            authWarmConsumedForUserId = userId
            log.iNow(
                TAG,
                "event=chat_warm_consumed user=${userId.take(8)} " +
                    "children=${freshChildren?.size ?: -1} " +
                    "requests=${freshRequests?.let { it.incoming.size + it.outgoing.size } ?: -1} " +
                    "rooms_synced=${snapshotRooms?.size ?: -1}",
                "Y"
            )
        }
        return anyHit
    }

    // The volatile field lets this check see a write made on another thread by
    // applyCurrentUserIdSync.
    override fun isWarmConsumedFor(userId: String): Boolean {
        return authWarmConsumedForUserId == userId
    }

    // Folders are refreshed on their own; rooms and family data are not reloaded here.
    override fun onUserSwitched(userId: String) {
        // Папки привязаны к пользователю — перезагружаем их при смене аккаунта.
        viewModelScope.launch { folderRepository.refresh() }
    }

    private suspend fun loadCurrentUserIdBlocking() {
        // first() suspends until the token flow emits. The value is stored even when it is null or
        // blank; only the log line tells the two cases apart.
        val userId = tokenManager.userId.first()
        if (!userId.isNullOrBlank()) {
            log.i(TAG, "event=current_user_id_loaded user_id_prefix=${userId.take(8)}")
        } else {
            log.w(TAG, "event=current_user_id_missing source=datastore reason=null_or_blank")
        }
        _uiState.value = _uiState.value.copy(currentUserId = userId)
    }

    override fun loadData() {
        // The three fetches below run one after another in this coroutine, so the total time is
        // their sum, as logged in ms.
        viewModelScope.launch {
            val startedAt = System.currentTimeMillis()
            val roomsBefore = _uiState.value.rooms.size
            log.iNow(TAG, "event=chats_load_data_start vm=${vmId} rooms_before=$roomsBefore", "Y")
            // Offline and error are reset at the start, so a result from an earlier load does not
            // outlive a new attempt.
            _uiState.value = _uiState.value.copy(isLoading = true, isOffline = false, error = null)
            val roomsResult = chatRepository.getRooms()
            val childrenResult = familyRepository.getChildren()
            val requestsResult = contactRepository.getContactRequests()

            val children = childrenResult.getOrNull() ?: emptyList()
            val requests = requestsResult.getOrNull()
            // A failed request fetch alone never triggers the offline path; only failure of both
            // rooms and children does.
            val allFailed = roomsResult.isFailure && childrenResult.isFailure

            // Active-call hydration gets the rooms, or null when the fetch failed.
            hydrateActiveCallRooms(roomsResult.getOrNull())

            // The first available message wins, in the order rooms, children, requests. Example:
            // rooms fail and children succeed, so the error shows the rooms message while the
            // children are still cached and shown.
            val error = roomsResult.exceptionOrNull()?.message
                ?: childrenResult.exceptionOrNull()?.message
                ?: requestsResult.exceptionOrNull()?.message
            // Example: everything fails, the cache holds children and no rooms are loaded. The
            // state becomes offline with no error. With no cache and no rooms it is not offline
            // and shows the error instead.
            if (allFailed) {
                // The TypeToken keeps the List<Child> element type for Gson, which a plain class
                // literal would lose to erasure. A missing or unreadable cache gives null.
                val cachedChildren = loadFromCache<List<Child>>("cache_children", object : TypeToken<List<Child>>() {}.type)
                _familyUiState.value = _familyUiState.value.copy(
                    children = cachedChildren ?: _familyUiState.value.children,
                    incomingRequests = requests?.incoming ?: _familyUiState.value.incomingRequests,
                    outgoingRequests = requests?.outgoing ?: _familyUiState.value.outgoingRequests
                )
                // Офлайн-режим показываем, если есть что показать (кэш детей
                // или уже загруженные комнаты); иначе — ошибка.
                val hasCachedData = cachedChildren != null || _uiState.value.rooms.isNotEmpty()
                // Both checks use cachedChildren and the rooms as they stand, so they are
                // opposites: offline and an error are never set together here.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isOffline = hasCachedData,
                    error = if (cachedChildren == null && _uiState.value.rooms.isEmpty()) error else null
                )
            } else {
                // Only a successful children result is written, so a failure never overwrites the
                // cache with an empty list.
                if (childrenResult.isSuccess) {
                    prefs.edit().putString("cache_children", gson.toJson(children)).apply()
                }
                // On this path the family fields are replaced outright: a failed children or
                // requests fetch clears that field to an empty list rather than keeping old data.
                _familyUiState.value = _familyUiState.value.copy(
                    children = children,
                    incomingRequests = requests?.incoming ?: emptyList(),
                    outgoingRequests = requests?.outgoing ?: emptyList()
                )
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error
                )
            }
            // The badge is recomputed only from a fresh requests result; otherwise its count is
            // left alone.
            if (requests != null) {
                syncIncomingRequestsBadge()
            }
            log.iNow(
                TAG,
                "event=chats_load_data_done vm=${vmId} rooms=${_uiState.value.rooms.size} " +
                    "children=${_familyUiState.value.children.size} " +
                    "requests=${_familyUiState.value.incomingRequests.size}+${_familyUiState.value.outgoingRequests.size} " +
                    "rooms_ok=${roomsResult.isSuccess} children_ok=${childrenResult.isSuccess} " +
                    "requests_ok=${requestsResult.isSuccess} offline=${_uiState.value.isOffline} " +
                    "ms=${System.currentTimeMillis() - startedAt}",
                "Y"
            )
            // Splash-гейт: данные списка чатов загружены.
            SplashGate.mark(SplashGate.Source.ChatsList)
            maybeLogColdStartRoomsLoaded()

            diagnosePrivateRooms(_uiState.value.rooms, _uiState.value.currentUserId)
        }
    }

    // Returns null when the key is absent or the stored JSON cannot be parsed into the given type,
    // so callers treat a broken cache like an empty one.
    private fun <T> loadFromCache(key: String, type: Type): T? {
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun createFolder(request: CreateChatFolderRequest, onComplete: (Boolean) -> Unit = {}) {
        // Each of the three outcomes handled here calls onComplete exactly once, with true only on
        // Success. New folders reach the state through foldersFlow, not through this method.
        viewModelScope.launch {
            // PremiumRequired → открываем upsell-диалог, чтобы юзер увидел
            // понятную причину, а не generic error.
            when (val outcome = folderRepository.createFolder(request)) {
                is CreateChatFolderResult.Success -> {
                    log.iNow(
                        TAG,
                        "event=folder_create_vm_ok id=${outcome.folder.id} name=${outcome.folder.name.take(32)}"
                    )
                    onComplete(true)
                }
                is CreateChatFolderResult.PremiumRequired -> {
                    log.iNow(TAG, "event=folder_create_vm_upsell_shown")
                    _uiState.value = _uiState.value.copy(folderUpsellPending = true)
                    onComplete(false)
                }
                is CreateChatFolderResult.Error -> {
                    log.w(TAG, "event=folder_create_vm_error message=${outcome.throwable.message}")
                    _uiState.value = _uiState.value.copy(
                        error = outcome.throwable.message ?: "Не удалось создать папку"
                    )
                    onComplete(false)
                }
            }
        }
    }

    // On success the state is not changed here; the new folder data arrives through foldersFlow.
    // On failure the error falls back to a fixed text when the exception has no message.
    fun updateFolder(
        folderId: String,
        request: UpdateChatFolderRequest,
        onComplete: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = folderRepository.updateFolder(folderId, request)
            if (result.isSuccess) {
                log.iNow(TAG, "event=folder_update_vm_ok id=$folderId")
                onComplete(true)
            } else {
                log.w(TAG, "event=folder_update_vm_error id=$folderId message=${result.exceptionOrNull()?.message}")
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message ?: "Не удалось сохранить папку"
                )
                onComplete(false)
            }
        }
    }

    fun deleteFolder(folderId: String, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val result = folderRepository.deleteFolder(folderId)
            if (result.isSuccess) {
                // The selection is cleared only when the deleted folder was the one selected, so
                // no filter is left pointing at a folder that no longer exists.
                if (_uiState.value.selectedFolderId == folderId) {
                    _uiState.value = _uiState.value.copy(selectedFolderId = null)
                }
                log.iNow(TAG, "event=folder_delete_vm_ok id=$folderId")
                onComplete(true)
            } else {
                log.w(TAG, "event=folder_delete_vm_error id=$folderId message=${result.exceptionOrNull()?.message}")
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message ?: "Не удалось удалить папку"
                )
                onComplete(false)
            }
        }
    }

    /**
     * Сохранить порядок папок: UI вызывает этот метод с финальным порядком id'ов.
     */
    fun reorderFolders(orderedIds: List<String>, onComplete: (Boolean) -> Unit = {}) {
        // orderedIds is passed through as given; on failure the error falls back to a fixed text
        // when the exception has no message.
        viewModelScope.launch {
            val result = folderRepository.reorderFolders(orderedIds)
            if (result.isSuccess) {
                log.iNow(TAG, "event=folder_reorder_vm_ok count=${orderedIds.size}", "Y")
                onComplete(true)
            } else {
                log.w(TAG, "event=folder_reorder_vm_error message=${result.exceptionOrNull()?.message}")
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message
                        ?: "Не удалось изменить порядок папок"
                )
                onComplete(false)
            }
        }
    }

    // All three request actions share handleRequestAction and differ only in the action label, the
    // notice shown on success and the repository call.
    fun approveRequest(requestId: String) {
        handleRequestAction(
            action = "approve",
            requestId = requestId,
            successNoticeRes = R.string.chats_request_notice_approved,
            call = { contactRepository.approveRequest(requestId) }
        )
    }

    fun declineRequest(requestId: String) {
        handleRequestAction(
            action = "decline",
            requestId = requestId,
            successNoticeRes = R.string.chats_request_notice_declined,
            call = { contactRepository.declineRequest(requestId) }
        )
    }

    fun cancelRequest(requestId: String) {
        handleRequestAction(
            action = "cancel",
            requestId = requestId,
            successNoticeRes = R.string.chats_request_notice_cancelled,
            call = { contactRepository.cancelRequest(requestId) }
        )
    }

    // The notice is set to a string resource id after a successful action; setting it back to null
    // keeps it from being shown twice.
    fun consumeContactNotice() {
        _familyUiState.value = _familyUiState.value.copy(contactNotice = null)
    }

    /** Clears the room created for this screen once it has been opened, so it opens only once. */
    fun consumeCreatedRoom() {
        clearNavigatedRoom()
    }

    /** Opens the private chat with a child from the quick-access strip, creating it when needed. */
    fun openDirectChat(childId: String) {
        val child = _familyUiState.value.children.firstOrNull { it.id == childId }
        // The label is the child's name, or the email when the name is blank, or an empty string
        // when the id is not among the loaded children.
        openPrivateChatWith(childId, child?.name?.ifBlank { child.email }.orEmpty())
    }

    /** Pins the room, or unpins it when it already has a pinned slot. */
    fun togglePin(room: ChatRoom) {
        // A non-null pinnedOrder is read as pinned.
        if (room.pinnedOrder != null) unpinRoom(room.id) else pinRoom(room.id)
    }

    /**
     * Puts the room into the folder's own chat list and takes it out of the lists of the other
     * folders, so it is listed by name in one folder only. Type filters are left as they are.
     */
    fun moveRoomToFolder(roomId: String, folderId: String) {
        // The folders are read once, so every update below works from the same snapshot of
        // includeChatIds.
        val folders = _uiState.value.folders
        // An unknown target folder makes the call a no-op, so the room is not taken out of other
        // folders without being added anywhere.
        if (folders.none { it.id == folderId }) return
        log.iNow(TAG, "event=folder_move_room room_id=${roomId.take(8)} folder_id=${folderId.take(8)}")
        folders.forEach { folder ->
            val listed = roomId in folder.includeChatIds
            // Example: the room is listed in A, and the target is B. B gets an update that adds
            // the room, and A gets one that removes it, so two updateFolder calls run as separate
            // coroutines with no set order. If the room is listed only in B, no update is sent.
            when {
                folder.id == folderId && !listed ->
                    updateFolder(folder.id, UpdateChatFolderRequest(includeChatIds = folder.includeChatIds + roomId))
                folder.id != folderId && listed ->
                    updateFolder(folder.id, UpdateChatFolderRequest(includeChatIds = folder.includeChatIds - roomId))
            }
        }
    }

    /** Deletes the room for the current user and drops it from the list once the server agrees. */
    fun deleteRoom(roomId: String) {
        viewModelScope.launch {
            val result = chatRepository.deleteRoom(roomId)
            if (result.isSuccess) {
                // The room is removed from the list only after the server call succeeds; a failure
                // leaves the list as it is and sets the error.
                _uiState.value = _uiState.value.copy(rooms = _uiState.value.rooms.filterNot { it.id == roomId })
                log.iNow(TAG, "event=chat_list_delete_room_ok room_id=${roomId.take(8)}", "Y")
            } else {
                val message = result.exceptionOrNull()?.message
                log.w(TAG, "event=chat_list_delete_room_failed room_id=${roomId.take(8)} message=$message")
                _uiState.value = _uiState.value.copy(error = message ?: "Не удалось удалить чат")
            }
        }
    }

    /** Logged when the list first shows rooms. */
    fun logChatListShown(roomCount: Int) {
        // The visibility mark comes before the log line on every call.
        markChatsListVisible()
        log.iNow(TAG, "event=chat_list_shown vm=$vmId rooms=$roomCount", "Y")
    }

    /** Logged whenever the loading flag or the number of visible rooms changes. */
    fun logChatListState(isLoading: Boolean, roomCount: Int) {
        log.i(TAG, "event=chat_list_state vm=$vmId loading=$isLoading rooms=$roomCount")
    }

    /**
     * Replaces the entry with the same request id in [list]. A request not yet listed is added in
     * front only when its direction is [direction], so each list keeps its own kind.
     */
    private fun upsertRequest(
        list: List<ContactRequestSummary>,
        request: ContactRequestSummary,
        direction: String,
    ): List<ContactRequestSummary> {
        // A known request id is replaced in place, whatever its direction, so the list keeps its
        // order.
        if (list.any { it.requestId == request.requestId }) {
            return list.map { if (it.requestId == request.requestId) request else it }
        }
        // Example: a new incoming request is put in front of the incoming list, and the outgoing
        // list comes back unchanged.
        return if (request.direction == direction) listOf(request) + list else list
    }

    private fun syncIncomingRequestsBadge() {
        // Only incoming requests in the state "pending_peer_approval" count toward the badge.
        val count = _familyUiState.value.incomingRequests.count {
            it.direction == "incoming" && it.state == "pending_peer_approval"
        }
        contactInboxState.syncIncomingRequestsCount(count)
    }

    private fun handleRequestAction(
        action: String,
        requestId: String,
        successNoticeRes: Int,
        call: suspend () -> Result<ContactRequestSummary>
    ) {
        // Only one request action can run at a time: while processingRequestId is set, further
        // calls return without doing anything.
        if (_familyUiState.value.processingRequestId != null) {
            return
        }
        viewModelScope.launch {
            // The processing id and a cleared error are set before the network call, so the UI can
            // show progress for this request.
            _familyUiState.value = _familyUiState.value.copy(processingRequestId = requestId)
            _uiState.value = _uiState.value.copy(error = null)
            log.iNow(
                TAG,
                "event=chat_request_action_start action=$action request_id=$requestId"
            )

            // On failure the processing id is reset and the lists stay untouched, which lets the
            // user try again.
            val result = call()
            if (result.isFailure) {
                val error = result.exceptionOrNull()?.message ?: "Не удалось выполнить действие"
                _familyUiState.value = _familyUiState.value.copy(processingRequestId = null)
                _uiState.value = _uiState.value.copy(error = error)
                log.w(
                    TAG,
                    "event=chat_request_action_failed action=$action request_id=$requestId message=$error"
                )
                return@launch
            }

            val request = result.getOrThrow()
            val currentUiState = _familyUiState.value

            // The returned request is merged into both lists, so it updates whichever list already
            // holds its id, or goes in front of the list that matches its direction.
            _familyUiState.value = currentUiState.copy(
                incomingRequests = upsertRequest(currentUiState.incomingRequests, request, "incoming"),
                outgoingRequests = upsertRequest(currentUiState.outgoingRequests, request, "outgoing"),
                processingRequestId = null,
                contactNotice = successNoticeRes
            )

            // The badge follows the new state, so an approved or declined incoming request no
            // longer counts as pending.
            syncIncomingRequestsBadge()

            // Rooms are fetched again only when the server reports the request as approved.
            if (request.state == "approved") {
                chatRepository.getRooms()
            }

            log.iNow(
                TAG,
                "event=chat_request_action_success action=$action request_id=$requestId state=${request.state}"
            )
        }
    }

    // TAG is used for every log line from this class, including those passed through the
    // base-class callback.
    companion object {
        private const val TAG = "ChatsVM"
    }
}
