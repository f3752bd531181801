/*
 * Exposes preference snapshots as a Boolean flow by wrapping each downstream collector in
 * PushConnectionDiagnosticsEnabledFlowCollector.
 */
package ru.selnenor.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PushConnectionDiagnosticsEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Collection is cold: every collect call collects upstream again with a new wrapper.
        upstream.collect(PushConnectionDiagnosticsEnabledFlowCollector(collector))
    }
}
