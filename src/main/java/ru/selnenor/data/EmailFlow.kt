/*
 * Presents a Preferences flow as a flow of the email entry; each collection re-collects the source
 * through EmailFlowCollector.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmailFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(EmailFlowCollector(collector))
    }
}
