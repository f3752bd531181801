/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnection.PeerConnectionState
import livekit.org.webrtc.PeerConnection.SignalingState
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

/**
 * One peer connection without media: the offer/answer state machine of the signalling states,
 * SDP text with one media section per track (or per kind the other side offers or this side
 * asks to receive), and the connection reported connected to [observer] once an exchange has
 * left both descriptions set. Observers are called back on the calling thread.
 */
class StandInPeerConnection(
    private val observer: PeerConnection.Observer,
    private val implicitRollback: Boolean,
) {
    private class Sender(val track: WebRtcStandIn.Track, val streamIds: List<String>)

    private val senders = mutableListOf<Sender>()
    private val sessionId = System.nanoTime()
    private var version = 1

    @Volatile
    var signaling = SignalingState.STABLE
        private set

    @Volatile
    var state = PeerConnectionState.NEW
        private set

    var local: SessionDescription? = null
        private set
    var remote: SessionDescription? = null
        private set

    /** The local description that was in force before a pending offer, for a rollback. */
    private var stableLocal: SessionDescription? = null

    @Synchronized
    fun addTrack(track: WebRtcStandIn.Track, streamIds: List<String>) {
        senders += Sender(track, streamIds)
    }

    @Synchronized
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints?) {
        if (signaling == SignalingState.CLOSED) return sdpObserver.onCreateFailure("connection closed")
        val receive = constraints?.mandatory.orEmpty().filter { it.value == "true" }.mapNotNull {
            when (it.key) {
                "OfferToReceiveAudio" -> "audio"
                "OfferToReceiveVideo" -> "video"
                else -> null
            }
        }
        val kinds = (senders.map { it.track.kind } + receive.filter { kind -> senders.none { it.track.kind == kind } })
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(kinds, "actpass")))
    }

    @Synchronized
    fun createAnswer(sdpObserver: SdpObserver) {
        val offer = remote
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
            return sdpObserver.onCreateFailure("createAnswer called in state $signaling")
        }
        val kinds = offer.description.lineSequence().filter { it.startsWith("m=") }
            .map { it.removePrefix("m=").substringBefore(' ') }.toList()
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds, "active")))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        val next = synchronized(this) {
            when (description.type) {
                SessionDescription.Type.OFFER -> if (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER) {
                    if (signaling == SignalingState.STABLE) stableLocal = local
                    local = description
                    SignalingState.HAVE_LOCAL_OFFER
                } else null
                // Here a PRANSWER ends the exchange in STABLE, like a final answer. WebRTC instead
                // moves to HAVE_LOCAL_PRANSWER, and in setRemoteDescription to
                // HAVE_REMOTE_PRANSWER.
                SessionDescription.Type.ANSWER, SessionDescription.Type.PRANSWER -> if (signaling == SignalingState.HAVE_REMOTE_OFFER) {
                    local = description
                    SignalingState.STABLE
                } else null
                SessionDescription.Type.ROLLBACK -> if (signaling == SignalingState.HAVE_LOCAL_OFFER) {
                    local = stableLocal
                    SignalingState.STABLE
                } else null
                else -> null
            }
        }
        applied(sdpObserver, next)
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        // Only the v=0 prefix is checked. WebRTC parses the whole SDP and fails on malformed lines
        // that pass here.
        if (!description.description.startsWith("v=0")) {
            return sdpObserver.onSetFailure("Failed to parse SessionDescription: no v=0 line")
        }
        val next = synchronized(this) {
            // A remote ROLLBACK matches no branch here and fails, whereas WebRTC accepts one in
            // HAVE_REMOTE_OFFER.
            when (description.type) {
                SessionDescription.Type.OFFER -> {
                    val rollback = signaling == SignalingState.HAVE_LOCAL_OFFER && implicitRollback
                    if (rollback) local = stableLocal
                    if (signaling == SignalingState.STABLE || rollback) {
                        remote = description
                        SignalingState.HAVE_REMOTE_OFFER
                    } else null
                }
                SessionDescription.Type.ANSWER, SessionDescription.Type.PRANSWER -> if (signaling == SignalingState.HAVE_LOCAL_OFFER) {
                    remote = description
                    SignalingState.STABLE
                } else null
                else -> null
            }
        }
        applied(sdpObserver, next)
    }

    fun close() {
        signaling = SignalingState.CLOSED
        state = PeerConnectionState.CLOSED
    }

    /** Reports a set step: the new signalling state, success, and the connection once negotiated. */
    private fun applied(sdpObserver: SdpObserver, next: SignalingState?) {
        if (next == null) return sdpObserver.onSetFailure("Called in wrong state: $signaling")
        if (next != signaling) {
            signaling = next
            observer.onSignalingChange(next)
        }
        sdpObserver.onSetSuccess()
        // Connected is reported as soon as both descriptions are set, with no ICE candidates or
        // checks. WebRTC first reports CHECKING and connects only after ICE and DTLS succeed.
        if (next == SignalingState.STABLE && local != null && remote != null && state != PeerConnectionState.CONNECTED) {
            state = PeerConnectionState.CONNECTED
            observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    /** SDP text: one section per kind, each carrying the first unused local track of that kind. */
    private fun sdp(kinds: List<String>, setup: String): String {
        val unused = senders.toMutableList()
        // Unlike SDP made by WebRTC, this text has no ice-ufrag, ice-pwd, fingerprint or candidate
        // lines.
        val lines = mutableListOf(
            "v=0",
            "o=- $sessionId ${version++} IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE " + kinds.indices.joinToString(" "),
        )
        kinds.forEachIndexed { mid, kind ->
            val sender = unused.firstOrNull { it.track.kind == kind }?.also { unused.remove(it) }
            lines += if (kind == "video") "m=video 9 UDP/TLS/RTP/SAVPF 96" else "m=audio 9 UDP/TLS/RTP/SAVPF 111"
            lines += "c=IN IP4 0.0.0.0"
            lines += "a=setup:$setup"
            lines += "a=mid:$mid"
            lines += if (sender != null) "a=sendrecv" else "a=recvonly"
            sender?.let { s -> s.streamIds.forEach { lines += "a=msid:$it ${s.track.id}" } }
            lines += if (kind == "video") "a=rtpmap:96 VP8/90000" else "a=rtpmap:111 opus/48000/2"
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }
}
