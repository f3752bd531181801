/*
 * Passes each emitted string to the round-visibility callback that the state holds at emission
 * time, so a replaced callback takes effect.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class RoundVisibilityCollector(
    private val updatedRoundVisibility: State<(String) -> Unit>,
) : FlowCollector<String> {
    override suspend fun emit(s: String) {
        updatedRoundVisibility.value.invoke(s)
    }
}
