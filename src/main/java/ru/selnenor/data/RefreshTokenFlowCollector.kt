/*
 * Reads REFRESH_TOKEN_KEY from each incoming Preferences snapshot and emits that value, or null if
 * the key is absent.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenManager.REFRESH_TOKEN_KEY])
    }
}
