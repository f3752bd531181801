package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.ChatMember

abstract class BaseChatDetailViewModel : ViewModel() {
    // ── Library / «Общие медиа панель» (shared client-side mirror) ──────
    // Supplies the shared media controller on first use; null leaves the panel disabled.
    protected var sharedMediaTabsOverride: (() -> SharedMediaTabsController?)? = null
    /**
     * Resolved once, on first use, so sharedMediaTabsOverride must be assigned before then; a
     * later assignment has no effect.
     */
    private val sharedMediaTabs: SharedMediaTabsController? by lazy { sharedMediaTabsOverride?.invoke() }

    private var sharedMediaMirrorStarted = false
    private val _uiState: MutableStateFlow<BaseChatDetailUiState> = MutableStateFlow(BaseChatDetailUiState())
    private val messageIds: MutableSet<String> = mutableSetOf()

    fun searchPrev() {
        val s = _uiState.value
        if (s.searchHits.isEmpty()) return
        // At index 0 the value stays 0, and the check below then skips a redundant navigation.
        val prev = (s.searchCurrentIndex - 1).coerceAtLeast(0)
        if (prev == s.searchCurrentIndex) return
        _uiState.update { it.copy(searchCurrentIndex = prev) }
        // The new index is stored first; navigateToSearchHit then reads the current hit list, not
        // this snapshot.
        viewModelScope.launch { navigateToSearchHit(prev) }
    }

    internal suspend fun navigateToSearchHit(index: Int) {
        // A stale index (the hit list changed meanwhile) resolves to null → bail.
        val hit = _uiState.value.searchHits.getOrNull(index) ?: return
        // Load older pages until the target is in the timeline (at most 60 pages).
        var pages = 0
        // The hit is checked again after each page. The loop stops when it is loaded, when no
        // older history remains, when a load reports failure, or after 60 pages.
        while (hit.id !in messageIds && _uiState.value.hasMore && pages < 60) {
            val loaded = loadOlderPageInternal()
            pages++
            if (!loaded) break
        }
        // Only the focus is set, because a scroll target must name a message that is already in
        // the timeline.
        if (hit.id !in messageIds) {
            // Only the first 8 characters of the id are logged.
            logBase(
                "w",
                "event=chat_search_target_unreached id=${hit.id.take(8)} pages=$pages has_more=${_uiState.value.hasMore}"
            )
            // Not loaded: mark the hit without requesting a scroll.
            _uiState.update { it.copy(searchFocusedMessageId = hit.id) }
            return
        }
        // Loaded → request a scroll to it.
        _uiState.update { it.copy(searchScrollTargetMessageId = hit.id, searchFocusedMessageId = hit.id) }
    }

    /** UI finishing the scroll (or dismissing) clears the one-shot request token. */
    fun consumeSearchScrollTarget() {
        if (_uiState.value.searchScrollTargetMessageId != null) {
            _uiState.update { it.copy(searchScrollTargetMessageId = null) }
        }
    }

    // ── Участники -------------------------------------------------------------

    open fun loadMembers() {
        viewModelScope.launch { loadMembersBody() }
    }

    fun showMembers() {
        _uiState.value = _uiState.value.copy(showMembers = true)
        loadMembers()
        openChatMediaPanel()
    }

    fun hideMembers() {
        _uiState.value = _uiState.value.copy(showMembers = false)
    }

    // ── Общая медиа панель ──────────────────────────────────────────────────

    /** Open the panel for the current room; the state mirror is started only once. */
    fun openChatMediaPanel() {
        // With no controller, opening the panel does nothing.
        val tabs = sharedMediaTabs ?: return
        // The flag is set before the launch, so calling this again cannot start a second mirror.
        if (!sharedMediaMirrorStarted) {
            sharedMediaMirrorStarted = true
            viewModelScope.launch { tabs.wireStateMirror() }
        }
        tabs.open(_uiState.value.roomId)
    }

    fun selectChatMediaTab(tab: String) { sharedMediaTabs?.selectTab(tab) }
    fun loadMoreChatMedia() { sharedMediaTabs?.loadMore() }

    fun setMemberSearchQuery(input: String) {
        _uiState.value = _uiState.value.copy(memberSearchQuery = input)
    }

    /** Close the add-member picker dialog and reset its query and results. */
    fun hideAddMemberDialog() {
        _uiState.value = _uiState.value.copy(
            showAddMemberDialog = false,
            memberSearchQuery = "",
            addMemberResults = emptyList(),
            addMemberError = null,
        )
    }

    fun addMember(userId: String) {
        viewModelScope.launch { addMemberBody(userId) }
    }

    fun removeMember(userId: String) {
        viewModelScope.launch { removeMemberBody(userId) }
    }

    fun setMemberRole(userId: String, newRole: String) {
        // The list before the change is captured now and passed along with the changed one.
        val snapshot = _uiState.value
        val oldMembers = snapshot.members
        val newMembers = oldMembers.map { if (it.userId == userId) it.copy(role = newRole) else it }
        viewModelScope.launch { setMemberRoleBody(newMembers, snapshot, userId, newRole, oldMembers) }
    }

    fun pinMessage(messageId: String) {
        viewModelScope.launch { pinMessageBody(messageId) }
    }

    fun unpinMessage(messageId: String) {
        // The list before removal is passed along with the filtered list.
        val oldList = _uiState.value.pinnedMessages
        val newList = oldList.filter { it.messageId != messageId }
        viewModelScope.launch { unpinMessageBody(newList, messageId, oldList) }
    }

    fun loadPinnedMessages() {
        val snapshot = _uiState.value
        viewModelScope.launch { loadPinnedMessagesBody(snapshot) }
    }

    fun clearRoom(forMe: Boolean = true) {
        viewModelScope.launch { clearRoomBody(forMe) }
    }

    fun deleteRoom(wipeMine: Boolean = false) {
        viewModelScope.launch { deleteRoomBody(wipeMine) }
    }

    fun muteRoom(duration: String) {
        viewModelScope.launch { muteRoomBody(duration) }
    }

    fun updateNotificationLevel(level: String) {
        viewModelScope.launch { updateNotificationLevelBody(level) }
    }

    /** Compute when muting ends: null = unmute or unparseable, ISO-8601 instant otherwise.
     *  Far-future for "forever"; "<n>s", "<n>m" and "<n>h" count from now. */
    internal fun computeMutedUntilIso(duration: String): String? = when (duration) {
        "forever" -> "2099-01-01T00:00:00Z"
        "unmute" -> null
        "" -> null
        else -> {
            // A non-numeric prefix, or a one-character input such as "s", yields null here. For
            // example, "15m" parses 15 and becomes 900 seconds.
            val secsKey = duration.dropLast(1).toLongOrNull()
            // An unknown suffix maps to null.
            if (secsKey == null) null
            else {
                val unit = duration.last()
                var secs = secsKey
                when (unit) {
                    's' -> { /* no multiplier */ }
                    'm' -> {
                        secs *= 60
                    }
                    'h' -> {
                        secs *= 3600
                    }
                    else -> return null
                }
                // Instant.toString gives an ISO-8601 UTC instant; "8h" gives now plus 28800
                // seconds.
                Instant.now().plusSeconds(secs).toString()
            }
        }
    }

    /** Replace just the current user's entry in the member list (for local mutes/role changes). */
    internal fun patchCurrentMember(transform: (ChatMember) -> ChatMember) {
        val s = _uiState.value
        // With no known current user, the list is left unchanged.
        if (s.currentUserId.isEmpty()) return
        val patched = s.members.map { if (it.userId == s.currentUserId) transform(it) else it }
        _uiState.value = s.copy(members = patched)
    }
}
