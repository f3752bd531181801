/*
 * Filters an upstream string flow down to non-blank values, so a first() call on it waits past any
 * blank ids.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomMessageFilterFlow(
    private val upstream: Flow<String>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RoomMessageFilterCollector(collector))
    }
}
