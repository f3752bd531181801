/*
 * Copies each emitted room-to-draft map into UI state, skipping the write when it equals the
 * current map so equal maps cause no state update.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Draft map collector.
 */
internal class DraftMapCollector(
    private val viewModel: BaseChatsViewModel,
) : FlowCollector<Map<String, String>> {
    override suspend fun emit(map: Map<String, String>) {
        if (map != viewModel._uiState.value.draftByRoomId) {
            viewModel._uiState.value = viewModel._uiState.value.copy(draftByRoomId = map)
        }
    }
}
