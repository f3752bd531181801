package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadOlderCollector(
    private val listState: LazyListState,
    private val onLoadOlder: () -> Unit,
) : FlowCollector<Int> {
    /**
     * With 50 items, any index from 42 to 49 triggers; an empty list never does. It fires on every
     * qualifying emission.
     */
    override suspend fun emit(i: Int) {
        val info = listState.layoutInfo
        // Request older messages once within 8 items of the end of the list.
        if (info.totalItemsCount > 0 && i >= info.totalItemsCount - 8) {
            onLoadOlder()
        }
    }
}
