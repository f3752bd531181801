/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A sender's media kind, which its constructor reads. */
@Implements(className = "livekit.org.webrtc.RtpSender", isInAndroidSdk = false)
class ShadowRtpSender {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeGetMediaType(sender: Long): String? = WebRtcStandIn.senderKinds[sender]
    }
}
