/*
 * Exposes a Preferences flow as a flow of the stored access token, mapping each snapshot through
 * AccessTokenFlowCollector.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccessTokenFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(AccessTokenFlowCollector(collector))
    }
}
