/*
 * Emits the stored children-menu flag for every snapshot, false when the key is absent; equal
 * values are emitted again rather than deduplicated.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ChildrenMenuFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[TokenManager.SHOW_CHILDREN_MENU_KEY] ?: false)
    }
}
