/*
 * Keeps one list-screen state object (rooms, drafts, typing, presence, active calls, errors)
 * current by merging several sources into it. Repository flows feed rooms and drafts, sync-manager
 * frames feed calls, deletions and presence, and a once-a-second loop expires typing entries.
 * Every mutation reads the current state, copies it with changes and writes it back, so all
 * writers share that one flow. User actions (pin, mute, mark read, open private chat) call the
 * repository in coroutines and report failures through the error field or pending flags that the
 * UI clears with the consume methods. Structured log lines carry a per-instance id so a cold start
 * can be followed from construction to first rooms loaded.
 */
package ru.selnenor.chat.core.viewmodel

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.PinRoomResult
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.util.mergeFlowRoomsIntoExisting

/**
 * Shared state, repository wiring and cold-start orchestration for chats view models.
 */
abstract class BaseChatsViewModel(
    val chatRepository: ChatRepository,
    private val chatSyncManager: ChatSyncManager?,
    private val chatPrefetchManager: ChatPrefetchManager?,
    private val currentUserIdFlow: Flow<String?>? = null,
    private val logSink: ((String, String, Boolean) -> Unit)? = null
) : ViewModel() {

    /**
     * Elapsed-realtime timestamp of the first markChatsListVisible call; 0 means not yet visible,
     * and logChatOpenClicked then reports dwell as -1.
     */
    @Volatile
    private var chatsListVisibleSinceElapsed: Long = 0L

    /**
     * Latches after the first cold-start rooms log so that log and its top-chat prefetch happen
     * once per instance, however many times loadData finishes.
     */
    @Volatile
    protected var coldStartRoomsLoggedOnce: Boolean = false

    /**
     * Exposed mutable so subclasses and helpers can write it; each write replaces the whole state
     * with a copy.
     */
    val _uiState = MutableStateFlow(BaseChatsUiState())
    val uiState: StateFlow<BaseChatsUiState> = _uiState

    /**
     * Holds the latest incoming call offer until consumeIncomingCall resets it to null.
     */
    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    val incomingCall: StateFlow<IncomingCallData?> = _incomingCall

    /**
     * Maps "roomId:userId" to a wall-clock deadline; pruneExpiredTyping removes due keys and drops
     * the user from typingByRoom.
     */
    private val typingExpiry = mutableMapOf<String, Long>()

    /**
     * Wall-clock start used for cold-start durations and splash-gate elapsed times.
     */
    internal val coldStartAt: Long = System.currentTimeMillis()
    /**
     * Identity-hash hex tag added to log lines to tell view model instances apart.
     */
    internal val vmId: String = Integer.toHexString(System.identityHashCode(this))

    /**
     * Hook for subclasses; the base version reports false, so the user collector only logs a
     * skipped warm start.
     */
    internal open fun isWarmConsumedFor(userId: String): Boolean = false

    /**
     * Called for every non-empty user id emission, including repeats of the current id.
     */
    internal open fun onUserSwitched(userId: String) = Unit

    /**
     * Each source gets its own coroutine so a slow or endless collector does not block the others.
     */
    init {
        logBase("iNow", "event=chat_cold_start_begin vm=$vmId", serverSync = true)

        // Repair failures are logged by exception class only and do not stop startup.
        viewModelScope.launch {
            runCatching { chatRepository.repairCorruptedLastMessageTs() }
                .onFailure {
                    logBase("w", "event=chat_last_ts_repair_failed reason=${it.javaClass.simpleName}")
                }
        }

        viewModelScope.launch {
            chatRepository.observeDrafts().collect { drafts ->
                _uiState.value = _uiState.value.copy(draftByRoomId = drafts)
            }
        }
        // Rooms reach the state only through this collector; isLoading is cleared on every
        // emission, independently of loadData.
        viewModelScope.launch {
            chatRepository.observeRooms().collect { fromRoom ->
                val merged = mergeFlowWithState(_uiState.value.rooms, fromRoom)
                _uiState.value = _uiState.value.copy(rooms = merged, isLoading = false)
            }
        }
        currentUserIdFlow?.let { userIdFlow ->
            // Dispatched rather than immediate: an id already at hand would otherwise reach the
            // subclass's hooks before its constructor has set its fields.
            viewModelScope.launch(Dispatchers.Main) {
                userIdFlow.collect { userId ->
                    if (userId.isNullOrEmpty()) {
                        return@collect
                    }
                    // The warm-start check only decides logging; onUserSwitched and the id update
                    // run either way.
                    if (!isWarmConsumedFor(userId)) {
                        logBase("d", "warm: skipped (no consume)")
                    }
                    // The hook runs before currentUserId is stored, so during it the state still
                    // shows the previous id.
                    onUserSwitched(userId)
                    if (_uiState.value.currentUserId != userId) {
                        _uiState.value = _uiState.value.copy(currentUserId = userId)
                    }
                }
            }
        }

        // Typing entries expire at a 4000 ms deadline checked on 1000 ms ticks, so an indicator
        // lasts about 4 to 5 seconds after the last typing event.
        viewModelScope.launch {
            while (true) {
                delay(1000)
                pruneExpiredTyping()
            }
        }

        // Without a sync manager the list gets no realtime calls, presence, typing, deletions or
        // status updates.
        chatSyncManager?.let { syncManager ->
            viewModelScope.launch {
                // Frames of every type pass to handleRawSyncFrame; the second rawFrames collector
                // below handles only "chat_status_update".
                syncManager.rawFrames.collect { msg ->
                    handleRawSyncFrame(msg)
                }
            }
            viewModelScope.launch { collectTypingEvents(syncManager) }
            viewModelScope.launch { collectPresenceEvents(syncManager) }
            viewModelScope.launch {
                // A room announced by message sync triggers a full reload rather than a local
                // insert.
                syncManager.newRoomDiscovered.collect { roomId ->
                    loadData()
                    logBase("i", "event=chat_load_data_start reason=message_sync room_id=${roomId.take(8)}")
                }
            }
            viewModelScope.launch { collectResetEvents(syncManager) }
            viewModelScope.launch {
                syncManager.rawFrames.collect { message ->
                    if (message.get("type")?.asString != "chat_status_update") {
                        return@collect
                    }
                    val payload = message.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: return@collect
                    // A frame without "room_id" is dropped.
                    val roomId = payload.get("room_id")?.asString ?: return@collect
                    val userId = payload.get("user_id")?.asString ?: ""
                    val status = payload.get("status")?.asString ?: ""
                    // A status frame about the current user clears the "__platform__" entry from
                    // that room's typing set; frames about other users become presence updates.
                    if (userId == _uiState.value.currentUserId) {
                        val cleared = _uiState.value.typingByRoom.toMutableMap()
                        // The room key stays in the map even when its set ends up empty.
                        cleared[roomId] = (cleared[roomId] ?: emptySet()) - "__platform__"
                        _uiState.value = _uiState.value.copy(typingByRoom = cleared)
                    } else {
                        // Only the exact status "ACTIVE" counts as online; a missing status yields
                        // offline.
                        val online = status == "ACTIVE"
                        applyRoomPresenceUpdate(roomId, userId, online, "status_ws")
                    }
                }
            }
        }
    }

    /**
     * With a sink, level, message and serverSync go to it; without one, the level is folded into
     * the message and serverSync has no effect.
     */
    internal fun logBase(level: String, message: String, serverSync: Boolean = false) {
        logSink?.invoke(level, message, serverSync) ?: Log.i("BaseChatsVM", "[$level] $message")
    }

    /**
     * Records when the chats list first became visible; the anchor for open-time measurements.
     */
    fun markChatsListVisible() {
        // Only the first call records a time, so later calls do not move the anchor.
        if (chatsListVisibleSinceElapsed == 0L) {
            chatsListVisibleSinceElapsed = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Logged when a chat row is tapped.
     */
    fun logChatOpenClicked(roomId: String, openId: String) {
        // Uses elapsedRealtime on both ends, so wall-clock changes do not affect dwell.
        val dwellMs = if (chatsListVisibleSinceElapsed > 0L) {
            (SystemClock.elapsedRealtime() - chatsListVisibleSinceElapsed)
        } else {
            -1L
        }
        // Both prefetch values fall back to -1 and false when no prefetch manager was given.
        val prefetchAgeMs = chatPrefetchManager?.prefetchAgeMs(roomId) ?: -1L
        val wasReady = chatPrefetchManager?.wasPrefetched(roomId) ?: false
        logBase(
            "iNow",
            "event=chat_open_clicked open_id=$openId room_id=${roomId.take(8)} dwell_ms=$dwellMs prefetch_was_ready=$wasReady prefetch_age_ms=$prefetchAgeMs",
            serverSync = true
        )
    }

    /**
     * Enqueue prefetch for a single chat.
     */
    fun prefetchSingle(roomId: String) {
        chatPrefetchManager?.enqueue(roomId)
    }

    /**
     * Frames without a type are ignored; payload is null when absent or not an object, and each
     * branch decides whether it needs it.
     */
    internal fun handleRawSyncFrame(envelope: JsonObject) {
        val type = envelope.get("type")?.asString ?: return
        val json = envelope.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject
        when (type) {
            "group_call_started", "group_call_ended" -> {
                // Example: "group_call_started" for room "abcdef123456" adds that id to
                // activeCallRoomIds and logs room_id=abcdef12 active=true.
                val roomId = json?.get("room_id")?.asString ?: return
                applyActiveCallUpdate(roomId, active = type == "group_call_started")
                logBase(
                    "iNow",
                    "event=chat_list_call_indicator room_id=${roomId.take(8)} active=${type == "group_call_started"} source=ws",
                    serverSync = true
                )
            }
            "call_initiate" -> {
                // A call offer without a payload object is dropped; missing fields get empty
                // strings, a fallback caller name and "audio".
                if (json == null) return
                _incomingCall.value = IncomingCallData(
                    json.get("call_id")?.asString ?: "",
                    json.get("caller_id")?.asString ?: "",
                    json.get("caller_name")?.asString ?: "Звонок",
                    json.get("call_type")?.asString ?: "audio",
                    json.get("room_id")?.asString ?: ""
                )
                logBase("d", "Incoming call from ${_incomingCall.value?.callerName}")
            }
            "room_deleted", "room_hidden_for_me" -> {
                // The row is removed from state first so the list updates at once, then the local
                // copy is removed in a coroutine.
                val roomId = json?.get("room_id")?.asString ?: return
                _uiState.value = _uiState.value.copy(rooms = _uiState.value.rooms.filter { it.id != roomId })
                viewModelScope.launch { chatRepository.removeLocalRoom(roomId) }
            }
            "room_visibility_changed" -> loadData()
            "room_created" -> loadData()
            else -> Unit
        }
    }

    /**
     * Adds or removes the room id from the set; an already present start or an absent end leaves
     * the set unchanged.
     */
    private fun applyActiveCallUpdate(roomId: String, active: Boolean) {
        val current = _uiState.value.activeCallRoomIds
        val updated = if (active) current + roomId else current - roomId
        // Skips the write when membership did not change.
        if (updated == current) {
            return
        }
        _uiState.value = _uiState.value.copy(activeCallRoomIds = updated)
    }

    /**
     * Delegates to mergeFlowRoomsIntoExisting with the current rooms first and the repository
     * emission second.
     */
    internal fun mergeFlowWithState(
        existing: List<ChatRoom>,
        fromRoom: List<ChatRoom>
    ): List<ChatRoom> = mergeFlowRoomsIntoExisting(existing, fromRoom)

    /**
     * Runs on the view model's coroutine loop and shares typingExpiry with applyRoomTypingUpdate.
     */
    private fun pruneExpiredTyping() {
        val now = System.currentTimeMillis()
        // Keys are copied to a list before removal so the map is not changed while being filtered.
        val expiredKeys = typingExpiry.filterValues { it <= now }.keys.toList()
        if (expiredKeys.isEmpty()) return
        typingExpiry.keys.removeAll(expiredKeys.toSet())

        val cleared = _uiState.value.typingByRoom.toMutableMap()
        expiredKeys.forEach { key ->
            val parts = key.split(":", limit = 2)
            val roomId = parts[0]
            val userId = parts.getOrNull(1) ?: ""
            val set = cleared[roomId] ?: emptySet()
            val updatedSet = set - userId
            // A room whose last typist expired is removed from the map, so the UI sees no key
            // instead of an empty set.
            if (updatedSet.isEmpty()) {
                cleared.remove(roomId)
            } else {
                cleared[roomId] = updatedSet
            }
        }
        // Writes only when some room's set actually changed.
        if (cleared != _uiState.value.typingByRoom) {
            _uiState.value = _uiState.value.copy(typingByRoom = cleared)
        }
    }

    /**
     * Empty ids and the current user's own typing are ignored.
     */
    internal fun applyRoomTypingUpdate(roomId: String, userId: String) {
        if (roomId.isEmpty()) return
        if (userId.isEmpty()) {
            return
        }
        if (userId == _uiState.value.currentUserId) {
            return
        }
        // The deadline is refreshed on every event, even when the user is already shown as typing.
        typingExpiry["$roomId:$userId"] = System.currentTimeMillis() + 4000
        val prev = _uiState.value.typingByRoom
        val updated = prev.toMutableMap().apply {
            val set = (getOrElse(roomId) { emptySet() }).toMutableSet()
            set.add(userId)
            put(roomId, set)
        }
        // Compares only this room's set; if the user was already listed, the state is not
        // rewritten.
        if (updated[roomId] != prev[roomId]) {
            _uiState.value = _uiState.value.copy(typingByRoom = updated)
        }
    }

    /**
     * Changes the online flag of one member in one room and writes and logs only if some flag
     * really changed.
     */
    internal fun applyRoomPresenceUpdate(
        roomId: String,
        userId: String,
        isOnline: Boolean,
        source: String
    ) {
        val currentRooms = _uiState.value.rooms
        var updated = false
        val updatedRooms = currentRooms.map { room ->
            if (room.id != roomId) {
                return@map room
            }
            // Rooms without member data, or with an empty member list, are left as they are.
            val members = room.members ?: return@map room
            if (members.isEmpty()) {
                return@map room
            }
            var roomLevelUpdated = false
            val nextMembers = members.map { member ->
                if (member.userId != userId) {
                    return@map member
                }
                if (member.isOnline == isOnline) {
                    return@map member
                }
                roomLevelUpdated = true
                updated = true
                member.copy(isOnline = isOnline)
            }
            // Only rooms with a changed member are copied; others keep their instance.
            if (!roomLevelUpdated) {
                room
            } else {
                room.copy(members = nextMembers)
            }
        }
        // Example: a user already offline receiving offline changes nothing, so no state write and
        // no log.
        if (!updated) {
            return
        }
        _uiState.value = _uiState.value.copy(rooms = updatedRooms)
        logBase(
            "iNow",
            "event=chat_list_presence_updated room_id=$roomId source=$source user_id=$userId is_online=$isOnline"
        )
    }

    /**
     * Refreshes from the network; the rooms list itself is updated by the observeRooms collector,
     * and getRooms' result is used here only for call indicators and the outcome.
     */
    open fun loadData() {
        viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            logBase("iNow", "event=chats_load_data_start vm=$vmId rooms_before=${_uiState.value.rooms.size}", serverSync = true)
            // Clears isOffline and error up front so a retry starts from a clean status.
            _uiState.value = _uiState.value.copy(isLoading = true, isOffline = false, error = null)
            val roomsResult = chatRepository.getRooms()
            hydrateActiveCallRooms(roomsResult.getOrNull())
            // On failure with rooms already shown the list goes offline; on failure with no rooms
            // the exception message becomes the error; on success both stay clear.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isOffline = roomsResult.isFailure && _uiState.value.rooms.isNotEmpty(),
                error = if (roomsResult.isFailure && _uiState.value.rooms.isEmpty()) {
                    roomsResult.exceptionOrNull()?.message
                } else {
                    null
                }
            )
            logBase(
                "iNow",
                "event=chats_load_data_done vm=$vmId rooms=${_uiState.value.rooms.size} rooms_ok=${roomsResult.isSuccess} offline=${_uiState.value.isOffline} ms=${System.currentTimeMillis() - t0}",
                serverSync = true
            )
            // Runs after each load but logs and prefetches only the first time.
            maybeLogColdStartRoomsLoaded()
            // Uses currentUserId from state; before the user flow has emitted it is null and the
            // diagnosis is skipped.
            diagnosePrivateRooms(_uiState.value.rooms, _uiState.value.currentUserId)
        }
    }

    /**
     * A null list, as from a failed fetch, leaves the existing call indicators unchanged.
     */
    protected fun hydrateActiveCallRooms(rooms: List<ChatRoom>?) {
        if (rooms == null) {
            return
        }
        // Replaces the whole set with the snapshot, so websocket-added ids absent from the
        // snapshot are dropped.
        val active = rooms.asSequence()
            .filter { it.activeCall }
            .map { it.id }
            .toSet()
        if (active != _uiState.value.activeCallRoomIds) {
            _uiState.value = _uiState.value.copy(activeCallRoomIds = active)
            logBase("iNow", "event=chat_list_call_indicator rooms=${active.size} source=rest_snapshot", serverSync = true)
        }
    }

    protected fun maybeLogColdStartRoomsLoaded() {
        if (coldStartRoomsLoggedOnce) return
        coldStartRoomsLoggedOnce = true
        // Wall-clock time since construction, e.g. coldStartAt 1000 and now 2350 gives
        // duration_ms=1350.
        val elapsed = System.currentTimeMillis() - coldStartAt
        val rooms = _uiState.value.rooms
        logBase(
            "iNow",
            "event=chat_cold_start_rooms_loaded vm=$vmId duration_ms=$elapsed rooms=${rooms.size}",
            serverSync = true
        )
        prefetchTopChats(limit = 3, source = "cold_start")
    }

    /**
     * Takes the first rooms in current list order that have a last message.
     */
    protected fun prefetchTopChats(limit: Int, source: String) {
        // Example: rooms [A(no message), B, C, D] with limit 3 gives [B, C, D].
        val topRoomIds = _uiState.value.rooms.asSequence()
            .filter { it.lastMessage != null }
            .take(limit)
            .map { it.id }
            .toList()
        if (topRoomIds.isEmpty()) return
        // Each enqueue is wrapped in runCatching so one failing room does not stop the rest.
        viewModelScope.launch(Dispatchers.IO) {
            topRoomIds.forEach { roomId ->
                chatPrefetchManager?.let { manager ->
                    runCatching { manager.enqueue(roomId) }
                }
            }
        }
    }

    /**
     * Logged locally only; elapsed is measured from construction, not from when the list became
     * visible.
     */
    fun logSplashGateCheck(isLoading: Boolean, visibleRooms: Int, decision: String) {
        logBase(
            "iNow",
            "event=chats_splash_gate_check vm=$vmId isLoading=$isLoading visible_rooms=$visibleRooms elapsed_ms=${System.currentTimeMillis() - coldStartAt} decision=$decision",
            serverSync = false
        )
    }

    /**
     * A private room counts as ok only when it lists the current user and at least one other
     * member.
     */
    protected fun diagnosePrivateRooms(rooms: List<ChatRoom>, currentUserId: String?) {
        if (currentUserId.isNullOrBlank()) {
            logBase("w", "event=private_room_diag skipped reason=current_user_id_missing rooms=${rooms.size}")
            return
        }
        rooms.filter { it.type == "private" }.forEach { room ->
            val members = room.members ?: emptyList()
            val hasSelf = members.any { it.userId == currentUserId }
            val other = members.firstOrNull { it.userId != currentUserId }
            // The later non-null assertion holds because "ok" requires other to be non-null.
            val status = if (hasSelf && other != null) "ok" else "malformed"
            if (status == "ok") {
                logBase(
                    "i",
                    "event=private_room_ok room_id=${room.id} other_id=${other!!.userId.take(8)} other_name=${other.name.ifEmpty { other.email }}"
                )
            } else {
                logBase(
                    "w",
                    "event=private_room_malformed room_id=${room.id} members=${members.size} has_self=$hasSelf other_present=${other != null} member_ids=${members.joinToString(",") { it.userId.take(8) }}"
                )
            }
        }
    }

    fun logRowPreviewChanged(roomId: String, title: String, message: Message?) {
        // Branch order sets priority: text first, then image, video, any file, else "<empty>";
        // text is cut to 30 characters with newlines turned into spaces.
        val preview = when {
            message == null -> "<no_message>"
            message.content.isNotBlank() -> "text:\"${message.content.take(30).replace('\n', ' ')}\""
            message.mediaType == "image" -> "media:image"
            message.mediaType == "video" -> "media:video"
            !message.mediaUrl.isNullOrBlank() || !message.mediaFileName.isNullOrBlank() -> "media:file"
            else -> "<empty>"
        }
        logBase(
            "i",
            "event=chat_row_preview_changed room_id=${roomId.take(8)} title=${title.take(20)} msg_id=${message?.id?.take(8) ?: "-"} mime=${message?.mediaType ?: "-"} url_present=${!message?.mediaUrl.isNullOrBlank()} preview=$preview"
        )
    }

    /**
     * createdRoomId acts as a one-shot navigation signal that clearNavigatedRoom resets after use.
     */
    fun openPrivateChatWith(userId: String, displayName: String) {
        viewModelScope.launch {
            logBase("d", "openPrivateChatWith: userId=$userId, name=$displayName")
            _uiState.value = _uiState.value.copy(isLoading = true)
            val result = chatRepository.getOrCreatePrivateRoom(userId)
            if (result.isSuccess) {
                val room = result.getOrNull()!!
                logBase("d", "openPrivateChatWith: room found/created id=${room.id}, type=${room.type}, name='${room.name}'")
                // The title prefers the given display name, then the room name, then a fixed
                // fallback.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    createdRoomId = room.id,
                    createdRoomTitle = displayName.ifEmpty { room.name.ifEmpty { "Чат" } }
                )
            } else {
                logBase("e", "openPrivateChatWith: FAILED ${result.exceptionOrNull()?.message}")
                _uiState.value = _uiState.value.copy(isLoading = false, error = result.exceptionOrNull()?.message)
            }
        }
    }

    fun clearNavigatedRoom() {
        _uiState.value = _uiState.value.copy(createdRoomId = null, createdRoomTitle = null)
    }

    fun wipeRoomHistory(roomId: String) {
        viewModelScope.launch {
            val result = chatRepository.wipeRoomHistory(roomId)
            if (result.isSuccess) {
                logBase("iNow", "event=chat_list_wipe_history_success room_id=$roomId")
            } else {
                val exception = result.exceptionOrNull()
                logBase(
                    "w",
                    "event=chat_list_wipe_history_failed room_id=$roomId type=${exception?.javaClass?.simpleName} message=${exception?.message}"
                )
                // The exception message wins; a fixed fallback text is used when it is null.
                _uiState.value = _uiState.value.copy(
                    error = exception?.message ?: "Не удалось очистить историю"
                )
            }
        }
    }

    fun pinRoom(roomId: String) {
        viewModelScope.launch {
            when (val result = chatRepository.pinRoom(roomId)) {
                is PinRoomResult.Success -> {
                    logBase("iNow", "event=chat_pin_ok room_id=$roomId slot=${result.pinnedOrder}")
                }
                is PinRoomResult.PremiumRequired -> {
                    logBase("iNow", "event=chat_pin_upsell_shown room_id=$roomId")
                    // Sets a pending flag the UI shows and later clears with consumePinUpsell.
                    _uiState.value = _uiState.value.copy(pinUpsellPending = true)
                }
                is PinRoomResult.Error -> {
                    logBase("w", "event=chat_pin_error room_id=$roomId message=${result.throwable.message}")
                    _uiState.value = _uiState.value.copy(
                        error = result.throwable.message ?: "Не удалось закрепить чат"
                    )
                }
            }
        }
    }

    fun unpinRoom(roomId: String) {
        viewModelScope.launch {
            val result = chatRepository.unpinRoom(roomId)
            if (result.isSuccess) {
                logBase("iNow", "event=chat_unpin_ok room_id=$roomId")
            } else {
                val throwable = result.exceptionOrNull()
                logBase("w", "event=chat_unpin_error room_id=$roomId message=${throwable?.message}")
                _uiState.value = _uiState.value.copy(
                    error = throwable?.message ?: "Не удалось открепить чат"
                )
            }
        }
    }

    fun consumePinUpsell() {
        _uiState.value = _uiState.value.copy(pinUpsellPending = false)
    }

    /**
     * Selecting the current folder again is a no-op and produces no log.
     */
    fun selectFolder(folderId: String?) {
        if (_uiState.value.selectedFolderId == folderId) return
        _uiState.value = _uiState.value.copy(selectedFolderId = folderId)
        logBase("i", "event=folder_selected id=${folderId?.take(8) ?: "all"}")
    }

    fun consumeFolderUpsell() {
        _uiState.value = _uiState.value.copy(folderUpsellPending = false)
    }

    /**
     * Zeroes the unread count locally before the server call; a failure is only logged.
     */
    fun markAsRead(roomId: String) {
        _uiState.value = _uiState.value.copy(
            rooms = _uiState.value.rooms.map { if (it.id == roomId) it.copy(unreadCount = 0) else it }
        )
        viewModelScope.launch {
            val result = chatRepository.markAsRead(roomId)
            if (result.isSuccess) {
                logBase("i", "event=chat_list_mark_read_success room_id=$roomId")
            } else {
                logBase("w", "event=chat_list_mark_read_failed room_id=$roomId message=${result.exceptionOrNull()?.message}")
            }
        }
    }

    fun muteRoomFromList(roomId: String, duration: String) {
        val currentUserId = _uiState.value.currentUserId ?: return
        // "unmute" maps to null and "forever" to a fixed far-future timestamp; the value is
        // written only on the current user's member entry.
        val updatedMutedUntil = if (duration == "unmute") null else if (duration == "forever") "2099-01-01T00:00:00Z" else null

        // Rooms without members are left as they are, since there is no member entry to carry the
        // mute.
        _uiState.value = _uiState.value.copy(
            rooms = _uiState.value.rooms.map { room ->
                if (room.id == roomId && !room.members.isNullOrEmpty()) {
                    val updatedMembers = room.members?.map { member ->
                        if (member.userId == currentUserId) {
                            member.copy(mutedUntil = updatedMutedUntil)
                        } else {
                            member
                        }
                    }
                    room.copy(members = updatedMembers)
                } else {
                    room
                }
            }
        )

        // loadData runs on success and failure alike, so the list is requeried whatever the
        // outcome.
        viewModelScope.launch {
            val result = chatRepository.muteRoom(roomId, duration)
            if (result.isSuccess) {
                logBase("iNow", "event=chat_list_mute_ok room_id=${roomId.take(8)} duration=$duration", serverSync = true)
                loadData()
            } else {
                logBase("w", "event=chat_list_mute_failed room_id=${roomId.take(8)} duration=$duration message=${result.exceptionOrNull()?.message}")
                loadData()
            }
        }
    }

    /**
     * Clearing to null marks the offer as handled so it is not shown again.
     */
    fun consumeIncomingCall() {
        _incomingCall.value = null
    }

    fun consumeNotice() {
        _uiState.value = _uiState.value.copy(notice = null)
    }
}
