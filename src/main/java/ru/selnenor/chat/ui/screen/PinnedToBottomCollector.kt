/*
 * Flow collector that writes each emitted Boolean into the shared pinned-to-bottom Compose state.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedToBottomCollector(private val pinnedToBottom: MutableState<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        pinnedToBottom.value = value
    }
}
