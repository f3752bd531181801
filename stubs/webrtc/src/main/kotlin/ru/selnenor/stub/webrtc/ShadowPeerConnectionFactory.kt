/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import android.content.Context
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SSLCertificateVerifier
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The factory's natives: the factory itself, peer connections, audio and video sources and tracks. */
@Implements(className = "livekit.org.webrtc.PeerConnectionFactory", isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        /**
         * Every argument is ignored. WebRTC builds its audio and video engines from these modules
         * and factories, but this shadow only wraps a fresh handle, so the encoder and decoder
         * factories are never consulted.
         */
        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?,
            options: PeerConnectionFactory.Options?,
            audioDeviceModule: Long,
            audioEncoderFactory: Long,
            audioDecoderFactory: Long,
            encoderFactory: VideoEncoderFactory?,
            decoderFactory: VideoDecoderFactory?,
            audioProcessing: Long,
            fecControllerFactory: Long,
            networkControllerFactory: Long,
            networkStatePredictorFactory: Long,
            neteqFactory: Long,
        ): PeerConnectionFactory = PeerConnectionFactory::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(WebRtcStandIn.newHandle())

        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnection(
            factory: Long,
            config: PeerConnection.RTCConfiguration,
            constraints: MediaConstraints?,
            observer: Long,
            verifier: SSLCertificateVerifier?,
        ): Long {
            // Only the implicit-rollback flag of the configuration is read. ICE servers and the
            // other settings that WebRTC applies are ignored.
            val events = WebRtcStandIn.observers.remove(observer) ?: return 0
            val handle = WebRtcStandIn.newHandle()
            WebRtcStandIn.connections[handle] = StandInPeerConnection(events, config.enableImplicitRollback)
            return handle
        }

        @JvmStatic
        @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = WebRtcStandIn.newHandle()

        @JvmStatic
        @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String, source: Long): Long = track(id, "audio")

        @JvmStatic
        @Implementation
        fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean): Long = WebRtcStandIn.newHandle()

        @JvmStatic
        @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String, source: Long): Long = track(id, "video")

        private fun track(id: String, kind: String): Long {
            val handle = WebRtcStandIn.newHandle()
            WebRtcStandIn.tracks[handle] = WebRtcStandIn.Track(id, kind)
            return handle
        }
    }
}
