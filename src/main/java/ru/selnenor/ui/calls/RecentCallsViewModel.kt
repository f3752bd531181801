/*
 * Exposes the repository's call-history state to the UI and forwards screen actions to the
 * repository. Hydration is launched once, when the view model is created. Refresh runs in
 * viewModelScope and is cancelled when the view model is cleared, while loadMore calls the
 * repository directly.
 */
package ru.selnenor.ui.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.calls.CallHistoryRepository
import ru.selnenor.data.calls.CallHistoryState

class RecentCallsViewModel @Inject constructor(
    private val callHistoryRepository: CallHistoryRepository,
) : ViewModel() {
    /**
     * This is the repository's own StateFlow, so the UI sees every change the repository makes.
     */
    val uiState: StateFlow<CallHistoryState> = callHistoryRepository.state

    init {
        viewModelScope.launch {
            callHistoryRepository.hydrate()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The source tags this refresh as coming from opening the recent-calls screen.
            callHistoryRepository.refresh(source = "recent_calls_open")
        }
    }

    fun loadMore() {
        callHistoryRepository.loadMore()
    }
}
