/*
 * Holds an immutable snapshot of one room's media: each tab's gathered items, whether more pages
 * exist and which tabs are loading. items and hasMore read these for the active tab.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.RoomMediaCounts

data class SharedMediaTabsState(
    val counts: RoomMediaCounts? = null,
    val activeTab: String = SharedMediaTabs.MEDIA,
    val byTab: Map<String, List<Message>> = emptyMap(),
    val hasMoreByTab: Map<String, Boolean> = emptyMap(),
    val loadingTabs: Set<String> = emptySet(),
) {
    val items: List<Message> get() = byTab[activeTab].orEmpty()
    val hasMore: Boolean get() = hasMoreByTab[activeTab] == true
}
