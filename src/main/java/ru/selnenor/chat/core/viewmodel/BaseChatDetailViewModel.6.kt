package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.repository.ChatRepository

abstract class BaseChatDetailViewModel : ViewModel() {

    private var searchJob: Job? = null
    private val chatRepository: ChatRepository?
    val roomId: String
    private val _uiState: MutableStateFlow<BaseChatDetailUiState>
    private val messageIds: MutableSet<String>

    /** Loads the page before the oldest loaded message; returns true if new messages were prepended. */
    private suspend fun loadOlderPageInternal(): Boolean {
        val chatRepository = chatRepository ?: return false
        val messages = _uiState.value.messages
        // An empty list gives no cursor to page back from.
        if (messages.isEmpty() || !_uiState.value.hasMore) return false
        val oldest = messages.first()
        // Pages use the oldest loaded message's createdAt as the cursor and ask for 30 messages.
        val result = chatRepository.getMessages(_uiState.value.roomId, oldest.createdAt, 30)
        if (!result.isSuccess) return false
        val response = result.getOrNull()!!
        // The list is kept oldest-first, since first() is the oldest message, so the fetched page
        // is reversed before it is prepended.
        val fetched = response.messages?.reversed() ?: emptyList()
        // Skip messages that are already shown
        val fresh = fetched.filter { !messageIds.contains(it.id) }
        if (fresh.isEmpty()) {
            // hasMore is still updated when every fetched message is a duplicate, so paging can
            // stop rather than keep asking for the same page.
            _uiState.value = _uiState.value.copy(hasMore = response.hasMore)
            logBase(
                "i",
                "event=load_more_skipped_all_duplicate room_id=${_uiState.value.roomId}" +
                    " fetched=${fetched.size} has_more=${response.hasMore}",
            )
            return false
        }
        // IDs are recorded before the state changes, so any later page is checked against them
        // too.
        messageIds.addAll(fresh.map { it.id })
        _uiState.value = _uiState.value.copy(
            messages = fresh + _uiState.value.messages,
            hasMore = response.hasMore,
        )
        growVisibleWindow()
        logBase(
            "i",
            "event=load_more_applied room_id=${_uiState.value.roomId} fetched=${fetched.size}" +
                " new=${fresh.size} has_more=${response.hasMore}",
        )
        return true
    }

    fun openSearch() {
        // The running search is cancelled so its results cannot land after the reset.
        searchJob?.cancel()
        searchJob = null
        _uiState.update {
            it.copy(
                isSearchOpen = true,
                searchQuery = "",
                searchHits = emptyList(),
                searchTotal = 0,
                searchHasMore = false,
                searchCurrentIndex = -1,
                isSearching = false,
                searchScrollTarget = null,
                searchHighlightedMessageId = null,
            )
        }
        // Only the first 8 characters of the room ID are logged.
        logBase("iNow", "event=chat_search_open room_id=${roomId.take(8)}")
    }

    fun closeSearch() {
        searchJob?.cancel()
        searchJob = null
        _uiState.update {
            it.copy(
                isSearchOpen = false,
                searchQuery = "",
                searchHits = emptyList(),
                searchTotal = 0,
                searchHasMore = false,
                searchCurrentIndex = -1,
                isSearching = false,
                searchScrollTarget = null,
                searchHighlightedMessageId = null,
            )
        }
        logBase("i", "event=chat_search_close room_id=${roomId.take(8)}")
    }

    fun onSearchQueryChange(input: String) {
        _uiState.update { it.copy(searchQuery = input) }
        // Any earlier search is cancelled first, so only the latest query can write hits.
        searchJob?.cancel()
        val query = input.trim()
        // A blank query clears the results without sending a request.
        if (query.isEmpty()) {
            _uiState.update {
                it.copy(
                    searchHits = emptyList(),
                    searchTotal = 0,
                    searchHasMore = false,
                    searchCurrentIndex = -1,
                    isSearching = false,
                    searchHighlightedMessageId = null,
                )
            }
            return
        }
        searchJob = viewModelScope.launch {
            runSearch(query)
        }
    }

    private suspend fun runSearch(query: String) {
        val chatRepository = chatRepository ?: return
        _uiState.update { it.copy(isSearching = true) }
        val result = chatRepository.searchMessages(_uiState.value.roomId, query)
        // The query changed while the request was running
        if (_uiState.value.searchQuery.trim() != query) return
        if (result.isFailure) {
            logBase(
                "w",
                "event=chat_search_failed room_id=${roomId.take(8)} message=${result.exceptionOrNull()?.message}",
            )
            _uiState.update { it.copy(isSearching = false) }
            return
        }
        val response = result.getOrNull()!!
        val target = response.hits.firstOrNull()?.id?.take(8) ?: "none"
        logBase(
            "iNow",
            "event=chat_search_result room_id=${roomId.take(8)} hits=${response.hits.size}" +
                " total=${response.total} qlen=${query.length} target=$target",
        )
        _uiState.update {
            it.copy(
                searchHits = response.hits,
                searchTotal = response.total,
                searchHasMore = response.hasMore,
                searchCurrentIndex = if (response.hits.isEmpty()) -1 else 0,
                isSearching = false,
            )
        }
        if (response.hits.isEmpty()) return
        navigateToSearchHit(0)
    }

    fun searchNext() {
        val state = _uiState.value
        if (state.searchHits.isEmpty()) return
        // The index stops at the last hit and does not wrap. With 3 hits at index 2, next stays 2
        // and nothing happens.
        val next = (state.searchCurrentIndex + 1).coerceAtMost(state.searchHits.lastIndex)
        if (next == state.searchCurrentIndex) return
        _uiState.update { it.copy(searchCurrentIndex = next) }
        viewModelScope.launch {
            navigateToSearchHit(next)
        }
    }
}
