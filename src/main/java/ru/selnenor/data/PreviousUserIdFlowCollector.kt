/*
 * Emits the entry stored under PREVIOUS_USER_ID_KEY for each Preferences snapshot, passing null
 * when the key is missing.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PreviousUserIdFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenManager.PREVIOUS_USER_ID_KEY])
    }
}
