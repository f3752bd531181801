/*
 * Splits each emitted index-and-offset pair and passes both values to whichever persist callback
 * the state holds at the moment of emission.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class PersistCollector(
    private val updatedPersist: State<(Int, Int) -> Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val (idx, offset) = pair
        updatedPersist.value.invoke(idx, offset)
    }
}
