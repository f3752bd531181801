/*
 * Turns a Preferences flow into a flow of the refresh token, routing every snapshot through
 * RefreshTokenFlowCollector when collected.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(RefreshTokenFlowCollector(collector))
    }
}
