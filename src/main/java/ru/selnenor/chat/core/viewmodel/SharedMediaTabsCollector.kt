/*
 * Mirrors each emitted shared-media tabs state into the chat detail UI state, replacing active
 * tab, per-tab items, has-more flags and loading tabs with the emitted values.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SharedMediaTabsCollector(
    private val viewModel: BaseChatDetailViewModel,
) : FlowCollector<SharedMediaTabsState> {
    override suspend fun emit(value: SharedMediaTabsState) {
        // A null counts keeps the previous counts, so a state without counts does not wipe them.
        viewModel._uiState.update { current ->
            current.copy(
                chatMediaActiveTab = value.activeTab,
                chatMediaCounts = value.counts ?: current.chatMediaCounts,
                chatMediaByTab = value.byTab,
                chatMediaHasMoreByTab = value.hasMoreByTab,
                chatMediaLoadingTabs = value.loadingTabs,
            )
        }
    }
}
