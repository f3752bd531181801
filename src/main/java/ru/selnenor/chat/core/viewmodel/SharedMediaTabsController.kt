/*
 * Loads a room's shared media page by page, one list per tab, and publishes it through state. open
 * sets the room and reloads the active tab from its first page; selectTab loads only when the new
 * tab has nothing cached; loadMore asks for the next page of the active tab. All of them go
 * through load, which marks the tab as loading so that one request per tab runs at a time. load
 * also drops replies for a room that open has since replaced.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.repository.ChatRepository

class SharedMediaTabsController(
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val log: (String, String) -> Unit = { _, _ -> },
) {
    private val _state = MutableStateFlow(SharedMediaTabsState())
    val state: StateFlow<SharedMediaTabsState> = _state.asStateFlow()

    private var roomId: String = ""

    fun open(roomId: String) {
        if (roomId.isBlank()) return
        // A different room clears cached lists, counts and flags but keeps the chosen tab.
        if (this.roomId != roomId) {
            this.roomId = roomId
            _state.value = SharedMediaTabsState(activeTab = _state.value.activeTab)
        }
        // Even for the same room this refetches the first page and replaces that tab's list.
        load(_state.value.activeTab, reset = true)
    }

    fun selectTab(tab: String) {
        if (tab == _state.value.activeTab) return
        _state.update { it.copy(activeTab = tab) }
        val cached = _state.value.byTab[tab]
        if (cached.isNullOrEmpty()) load(tab, reset = true)
    }

    fun loadMore() {
        val value = _state.value
        val tab = value.activeTab
        // A tab whose hasMore is unknown counts as having no more pages.
        if (value.hasMoreByTab[tab] != true || tab in value.loadingTabs) return
        // The last item's seq is the cursor, and an empty list gives null.
        val before = value.byTab[tab]?.lastOrNull()?.seq
        load(tab, reset = false, before = before)
    }

    private fun load(tab: String, reset: Boolean, before: Long? = null) {
        if (roomId.isBlank() || tab in _state.value.loadingTabs) return
        _state.update { it.copy(loadingTabs = it.loadingTabs + tab) }
        val requestRoomId = roomId
        scope.launch {
            repository.getRoomMedia(requestRoomId, tab, before, PAGE_SIZE)
                .onSuccess { response ->
                    if (requestRoomId != roomId) return@onSuccess
                    val fetched = response.messages ?: emptyList()
                    _state.update { state ->
                        val existing = if (reset) emptyList() else state.byTab[tab].orEmpty()
                        // distinctBy keeps the first copy, so an item returned again stays where
                        // it was.
                        val merged = (existing + fetched).distinctBy { it.id }
                        state.copy(
                            byTab = state.byTab + (tab to merged),
                            counts = response.counts ?: state.counts,
                            hasMoreByTab = state.hasMoreByTab + (tab to response.hasMore),
                            loadingTabs = state.loadingTabs - tab,
                        )
                    }
                    log(
                        "iNow",
                        "event=chat_media_loaded tab=$tab count=${fetched.size} " +
                            "has_more=${response.hasMore} reset=$reset",
                    )
                }
                .onFailure { error ->
                    if (requestRoomId != roomId) return@onFailure
                    // A failure keeps the list and hasMore, so loadMore can try again.
                    _state.update { it.copy(loadingTabs = it.loadingTabs - tab) }
                    log("w", "event=chat_media_load_failed tab=$tab error=${error.message}")
                }
        }
    }

    private companion object {
        const val PAGE_SIZE = 60
    }
}
