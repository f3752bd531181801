/*
 * Forwards the email entry of each Preferences snapshot to the wrapped collector, or null when
 * unset.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class EmailFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenManager.EMAIL_KEY])
    }
}
