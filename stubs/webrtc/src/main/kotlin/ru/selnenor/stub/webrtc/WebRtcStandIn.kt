/*
 * WebRTC stand-in (stubs/webrtc), not WebRTC: WebRTC's native library cannot load on this host's JVM.
 */
package ru.selnenor.stub.webrtc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.PeerConnection

/**
 * What the native side of WebRTC would hold, kept by handle: the handles stand where the native
 * pointers stood, so the Java classes of `livekit.org.webrtc` work with them unchanged.
 */
object WebRtcStandIn {
    private val nextHandle = AtomicLong(1)

    /** A local track made by the factory: its id, kind (`audio`/`video`) and enabled flag. */
    class Track(val id: String, val kind: String) {
        @Volatile
        var enabled = true
    }

    val observers = ConcurrentHashMap<Long, PeerConnection.Observer>()
    val connections = ConcurrentHashMap<Long, StandInPeerConnection>()
    val tracks = ConcurrentHashMap<Long, Track>()

    /** The kind of track each sender sends. */
    val senderKinds = ConcurrentHashMap<Long, String>()

    fun newHandle(): Long = nextHandle.getAndIncrement()
}
