/*
 * Passes each incoming call signal to the session controller's handler, one at a time in arrival
 * order.
 */
package ru.selnenor.call.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.call.core.model.CallSignal

class SignalCollector(
    private val controller: CallSessionController
) : FlowCollector<CallSignal> {
    override suspend fun emit(signal: CallSignal) {
        controller.handleSignal(signal)
    }
}
