/*
 * Maps every Preferences snapshot to the diagnostics flag; an unset key becomes false, so the
 * wrapped collector never sees null.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PushConnectionDiagnosticsEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenManager.PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY] ?: false)
    }
}
