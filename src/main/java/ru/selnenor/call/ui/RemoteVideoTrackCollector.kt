/*
 * Marks remote video as on when a remote track arrives; a null track leaves the flag as it was.
 */
package ru.selnenor.call.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import livekit.org.webrtc.VideoTrack

class RemoteVideoTrackCollector(
    private val controller: CallSessionController
) : FlowCollector<VideoTrack?> {
    override suspend fun emit(track: VideoTrack?) {
        if (track != null) {
            controller._uiState.update { it.copy(isRemoteVideoOn = true) }
        }
    }
}
