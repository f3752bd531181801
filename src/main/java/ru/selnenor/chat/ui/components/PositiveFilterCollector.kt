/*
 * Passes on only values of zero or more to the wrapped collector, so -1 is dropped while 0 passes.
 */
package ru.selnenor.chat.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= 0) collector.emit(value)
    }
}
