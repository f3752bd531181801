/*
 * Wraps a Preferences flow as a flow of the user id, handing each collector to UserIdFlowCollector
 * on collect.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(UserIdFlowCollector(collector))
    }
}
