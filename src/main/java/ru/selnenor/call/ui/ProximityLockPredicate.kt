/*
 * Decides whether the proximity lock should be on: during a live session, on earpiece, with no
 * local or remote video.
 */
package ru.selnenor.call.ui

import ru.selnenor.call.core.audio.CallAudioRoute

class ProximityLockPredicate {
    suspend operator fun invoke(state: CallUiState, session: ActiveCallSession?, route: CallAudioRoute?): Boolean =
        session != null &&
            !state.ended &&
            route == CallAudioRoute.EARPIECE &&
            !state.isCameraOn &&
            !state.isRemoteVideoOn
}
