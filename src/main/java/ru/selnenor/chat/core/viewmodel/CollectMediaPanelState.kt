package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.update

/**
 * Each emitted panel state replaces the previous one in the UI state.
 */
internal suspend fun BaseChatDetailViewModel.collectMediaPanelState(controller: SharedMediaTabsController) {
    controller.state.collect { mediaPanelState ->
        _uiState.update { current ->
            current.copy(mediaPanelState = mediaPanelState)
        }
    }
}
