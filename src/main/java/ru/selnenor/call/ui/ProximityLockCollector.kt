/*
 * Forwards each emitted flag straight to the proximity lock, enabling or disabling it.
 */
package ru.selnenor.call.ui

import kotlinx.coroutines.flow.FlowCollector

class ProximityLockCollector(
    private val controller: CallSessionController
) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        controller.proximityLock.update(enabled)
    }
}
