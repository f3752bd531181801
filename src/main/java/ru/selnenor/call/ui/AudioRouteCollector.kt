/*
 * Mirrors the current audio route into the call UI state, turning the speaker flag on only for
 * SPEAKER.
 */
package ru.selnenor.call.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.selnenor.call.core.audio.CallAudioRoute

class AudioRouteCollector(
    private val controller: CallSessionController
) : FlowCollector<CallAudioRoute?> {
    override suspend fun emit(route: CallAudioRoute?) {
        // A null route leaves the flag unchanged.
        if (route != null) {
            controller._uiState.update { it.copy(isSpeakerOn = route == CallAudioRoute.SPEAKER) }
        }
    }
}
