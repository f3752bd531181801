/*
 * Drops blank strings, so empty or whitespace-only values never reach the downstream collector;
 * all others pass through unchanged.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class RoomMessageFilterCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<String> {
    override suspend fun emit(it: String) {
        if (it.isNotBlank()) collector.emit(it as T)
    }
}
