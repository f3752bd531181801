/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** A peer connection's natives, answered by its [StandInPeerConnection]. */
@Implements(className = "livekit.org.webrtc.PeerConnection", isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject
    private lateinit var real: PeerConnection

    private val connection: StandInPeerConnection
        get() = WebRtcStandIn.connections.getValue(handleField.getLong(real))

    /**
     * Unlike WebRTC, which calls the SdpObserver back later on its own signalling thread, this
     * shadow runs the observer callbacks before the native call returns.
     */
    @Implementation
    fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) = connection.createOffer(observer, constraints)

    @Implementation
    fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) = connection.createAnswer(observer)

    @Implementation
    fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription) = connection.setLocalDescription(observer, sdp)

    @Implementation
    fun nativeSetRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = connection.setRemoteDescription(observer, sdp)

    @Implementation
    fun nativeGetLocalDescription(): SessionDescription? = connection.local

    @Implementation
    fun nativeGetRemoteDescription(): SessionDescription? = connection.remote

    @Implementation
    fun nativeSignalingState(): PeerConnection.SignalingState = connection.signaling

    @Implementation
    fun nativeConnectionState(): PeerConnection.PeerConnectionState = connection.state

    @Implementation
    fun nativeAddTrack(track: Long, streamIds: List<String>): RtpSender? {
        val added = WebRtcStandIn.tracks[track] ?: return null
        connection.addTrack(added, streamIds)
        val handle = WebRtcStandIn.newHandle()
        WebRtcStandIn.senderKinds[handle] = added.kind
        return RtpSender(handle)
    }

    @Implementation
    fun nativeClose() = connection.close()

    companion object {
        private val handleField = PeerConnection::class.java.getDeclaredField("nativePeerConnection").apply { isAccessible = true }

        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer): Long {
            val handle = WebRtcStandIn.newHandle()
            WebRtcStandIn.observers[handle] = observer
            return handle
        }

        @JvmStatic
        @Implementation
        fun nativeFreeOwnedPeerConnection(handle: Long) {
            WebRtcStandIn.connections.remove(handle)
        }
    }
}
