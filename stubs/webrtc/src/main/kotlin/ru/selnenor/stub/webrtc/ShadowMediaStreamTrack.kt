/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A track's id, kind and enabled flag, as the factory made it. */
@Implements(className = "livekit.org.webrtc.MediaStreamTrack", isInAndroidSdk = false)
class ShadowMediaStreamTrack {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeGetId(track: Long): String? = WebRtcStandIn.tracks[track]?.id

        @JvmStatic
        @Implementation
        fun nativeGetKind(track: Long): String? = WebRtcStandIn.tracks[track]?.kind

        @JvmStatic
        @Implementation
        fun nativeGetEnabled(track: Long): Boolean = WebRtcStandIn.tracks[track]?.enabled == true

        @JvmStatic
        @Implementation
        fun nativeSetEnabled(track: Long, enabled: Boolean): Boolean {
            val known = WebRtcStandIn.tracks[track] ?: return false
            known.enabled = enabled
            return true
        }
    }
}
