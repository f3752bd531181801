/*
 * Passes the USER_ID_KEY entry of every Preferences snapshot downstream, emitting null when no
 * value is stored.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class UserIdFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenManager.USER_ID_KEY])
    }
}
