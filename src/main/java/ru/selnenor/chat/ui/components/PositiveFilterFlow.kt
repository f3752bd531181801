/*
 * On each collect, reads the source through PositiveFilterCollector, so negative values never
 * reach the caller's collector.
 */
package ru.selnenor.chat.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterFlow(
    private val source: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PositiveFilterCollector(collector))
    }
}
