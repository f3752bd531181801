/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The audio-processing module LiveKit's rooms are built with (it processes nothing here). */
@Implements(className = "livekit.org.webrtc.ExternalAudioProcessingFactory", isInAndroidSdk = false)
class ShadowExternalAudioProcessingFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeGetDefaultApm(): Long = WebRtcStandIn.newHandle()
    }
}
