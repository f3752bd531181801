/*
 * Presents a Preferences flow as a flow of the previous user id, wrapping each collector in
 * PreviousUserIdFlowCollector.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreviousUserIdFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PreviousUserIdFlowCollector(collector))
    }
}
