package ru.selnenor.call.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.AddIceObserver
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * The media side of a 1:1 call over LiveKit's WebRTC build (`livekit.org.webrtc`): one peer
 * connection at a time, the local microphone and camera, and the remote video track.
 *
 * [initialize] loads WebRTC's native library (once per process) and builds the factory, and
 * [dispose] tears down the connection, the capture and the factory, so one instance serves call
 * after call. Construction and every call made before [initialize] and [createPeerConnection]
 * touch no native code: negotiation calls without a connection only report through [setOnError].
 *
 * Negotiation rules: an offer starts only from STABLE (renegotiation waits for the previous
 * exchange to finish); a rollback only undoes a pending local offer; offers that collide follow
 * "perfect negotiation": the side that made the first offer ignores the other's offer (and skips
 * the answer), the other side rolls its own offer back implicitly and answers. Callbacks arrive on
 * the main thread.
 */
class WebRtcManager(context: Context) {
    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The GL context shared by the renderers and the camera. Created on first use and kept for the
     * manager's lifetime, because a finished call's renderers may still hold it.
     */
    val eglBase: EglBase by lazy { EglBase.create() }

    private val _connectionState = MutableStateFlow(PeerConnection.PeerConnectionState.NEW)

    /** The peer connection's state; back to NEW when a connection is created or disposed. */
    val connectionState: StateFlow<PeerConnection.PeerConnectionState> = _connectionState.asStateFlow()

    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrackFlow: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    private val _isFrontCamera = MutableStateFlow(true)
    val isFrontCameraFlow: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null

    @Volatile
    private var peerConnection: PeerConnection? = null

    /** Bumped for every new or disposed connection, so late callbacks of an old one are dropped. */
    @Volatile
    private var generation = 0

    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoTrack: VideoTrack? = null
    private var capturing = false
    private var muted = false

    /** True when this side made the first offer on the connection, false when the peer did. */
    @Volatile
    private var firstOfferer: Boolean? = null

    /** Set when a colliding remote offer was ignored, so the answer that follows is skipped. */
    @Volatile
    private var skipNextAnswer = false

    private var onIceCandidate: ((IceCandidate) -> Unit)? = null
    private var onLocalDescription: ((SessionDescription) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null

    fun setOnIceCandidate(callback: (IceCandidate) -> Unit) {
        onIceCandidate = callback
    }

    /** Called with each offer or answer once it is applied locally (never for a rollback). */
    fun setOnLocalDescription(callback: (SessionDescription) -> Unit) {
        onLocalDescription = callback
    }

    fun setOnError(callback: (String) -> Unit) {
        onError = callback
    }

    /** Loads the native library on first use and builds the factory if there is none. */
    fun initialize() {
        if (factory != null) return
        ensureNativeInitialized(appContext)
        val adm = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        audioDeviceModule = adm
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        Log.i(TAG, "event=webrtc_factory_created")
    }

    /** Replaces any current connection with a new one using [iceServers]. */
    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        val f = factory ?: return reportError("event=webrtc_pc_create_skipped reason=not_initialized")
        closePeerConnection()
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // Lets the answering side of a collision roll its own offer back.
            enableImplicitRollback = true
        }
        val gen = ++generation
        firstOfferer = null
        skipNextAnswer = false
        _connectionState.value = PeerConnection.PeerConnectionState.NEW
        val pc = f.createPeerConnection(config, PeerObserver(gen))
            ?: return reportError("event=webrtc_pc_create_failed servers=${iceServers.size}")
        peerConnection = pc
        // Tracks started before the connection existed join it now.
        localAudioTrack?.let { pc.addTrack(it, listOf(STREAM_ID)) }
        localVideoTrack?.let { pc.addTrack(it, listOf(STREAM_ID)) }
        Log.i(TAG, "event=webrtc_pc_created servers=${iceServers.size}")
    }

    fun startLocalAudio() {
        val f = factory ?: return reportError("event=webrtc_audio_skipped reason=not_initialized")
        if (localAudioTrack != null) return
        val source = f.createAudioSource(MediaConstraints())
        val track = f.createAudioTrack(AUDIO_TRACK_ID, source)
        track.setEnabled(!muted)
        audioSource = source
        localAudioTrack = track
        peerConnection?.addTrack(track, listOf(STREAM_ID))
        Log.i(TAG, "event=webrtc_local_audio_started muted=$muted")
    }

    fun startLocalVideo() {
        startCamera()
    }

    /**
     * Turns the camera on. True when a new track joined a live connection, which needs a new
     * offer; false when an existing track was only resumed (or nothing could start).
     */
    fun enableLocalVideo(): Boolean = startCamera()

    /** Stops capturing and disables the track; the sender stays, so turning it on needs no offer. */
    fun disableLocalVideo() {
        val track = localVideoTrack ?: return
        stopCapture()
        track.setEnabled(false)
        Log.i(TAG, "event=webrtc_local_video_disabled")
    }

    fun hasLocalVideo(): Boolean = localVideoTrack != null

    fun switchCamera() {
        val capturer = videoCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                _isFrontCamera.value = isFrontCamera
                Log.i(TAG, "event=webrtc_camera_switched front=$isFrontCamera")
            }

            override fun onCameraSwitchError(errorDescription: String) {
                reportError("event=webrtc_camera_switch_failed message=$errorDescription")
            }
        })
    }

    /** Flips the microphone mute and returns the new muted state; it also applies to a later track. */
    fun toggleMute(): Boolean {
        muted = !muted
        localAudioTrack?.setEnabled(!muted)
        Log.i(TAG, "event=webrtc_mute_toggled muted=$muted")
        return muted
    }

    fun signalingState(): PeerConnection.SignalingState? = peerConnection?.signalingState()

    /** Creates and applies an offer, only from STABLE; the result goes to the local-description callback. */
    fun createOffer() {
        val pc = peerConnection ?: return reportError("event=webrtc_offer_skipped reason=no_peer_connection")
        val state = pc.signalingState()
        if (state != PeerConnection.SignalingState.STABLE) {
            Log.w(TAG, "event=webrtc_offer_skipped reason=not_stable state=$state")
            return
        }
        if (firstOfferer == null) firstOfferer = true
        pc.createOffer(CreateObserver(pc, generation, "offer"), offerConstraints())
    }

    /** Answers the applied remote offer, unless that offer was an ignored collision. */
    fun createAnswer() {
        val pc = peerConnection ?: return reportError("event=webrtc_answer_skipped reason=no_peer_connection")
        if (skipNextAnswer) {
            skipNextAnswer = false
            Log.w(TAG, "event=webrtc_answer_skipped reason=ignored_colliding_offer")
            return
        }
        pc.createAnswer(CreateObserver(pc, generation, "answer"), MediaConstraints())
    }

    fun setRemoteDescription(sdp: SessionDescription) {
        val pc = peerConnection ?: return reportError("event=webrtc_remote_sdp_skipped reason=no_peer_connection")
        if (sdp.type == SessionDescription.Type.OFFER) {
            if (firstOfferer == null) firstOfferer = false
            val collision = pc.signalingState() != PeerConnection.SignalingState.STABLE
            // The first offerer keeps its own offer; the peer yields and answers it instead.
            skipNextAnswer = collision && firstOfferer == true
            if (skipNextAnswer) {
                Log.w(TAG, "event=webrtc_offer_collision action=ignore_remote")
                return
            }
        }
        val type = sdp.type.canonicalForm()
        pc.setRemoteDescription(SetObserver("remote_$type"), sdp)
    }

    /** Queued behind any pending remote description, so order with setRemoteDescription holds. */
    fun addIceCandidate(candidate: IceCandidate) {
        val pc = peerConnection ?: return reportError("event=webrtc_candidate_skipped reason=no_peer_connection")
        pc.addIceCandidate(candidate, object : AddIceObserver {
            override fun onAddSuccess() = Unit

            override fun onAddFailure(error: String) {
                Log.w(TAG, "event=webrtc_candidate_rejected mid=${candidate.sdpMid} message=$error")
            }
        })
    }

    /** Undoes a local offer still waiting for its answer; any other state is left alone. */
    fun rollbackLocalDescription() {
        val pc = peerConnection ?: return
        val state = pc.signalingState()
        if (state != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Log.i(TAG, "event=webrtc_rollback_skipped state=$state")
            return
        }
        pc.setLocalDescription(SetObserver("rollback"), SessionDescription(SessionDescription.Type.ROLLBACK, ""))
    }

    /**
     * Marks ICE for restart and, from STABLE, sends the restart offer at once; otherwise the next
     * offer or answer carries the new credentials.
     */
    fun restartIce() {
        val pc = peerConnection ?: return reportError("event=webrtc_ice_restart_skipped reason=no_peer_connection")
        pc.restartIce()
        Log.i(TAG, "event=webrtc_ice_restart state=${pc.signalingState()}")
        if (pc.signalingState() == PeerConnection.SignalingState.STABLE) createOffer()
    }

    /** Releases the connection, capture, tracks and factory; the next call starts with [initialize]. */
    fun dispose() {
        onIceCandidate = null
        onLocalDescription = null
        onError = null
        _remoteVideoTrack.value = null
        _localVideoTrack.value = null
        closePeerConnection()
        stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        factory?.dispose()
        factory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
        muted = false
        _isFrontCamera.value = true
        Log.i(TAG, "event=webrtc_disposed")
    }

    private fun closePeerConnection() {
        generation++
        val pc = peerConnection ?: return
        peerConnection = null
        pc.dispose()
        firstOfferer = null
        skipNextAnswer = false
        _remoteVideoTrack.value = null
        _connectionState.value = PeerConnection.PeerConnectionState.NEW
    }

    private fun startCamera(): Boolean {
        val f = factory ?: run {
            reportError("event=webrtc_video_skipped reason=not_initialized")
            return false
        }
        localVideoTrack?.let { track ->
            startCapture()
            track.setEnabled(true)
            Log.i(TAG, "event=webrtc_local_video_resumed")
            return false
        }
        val capturer = createCameraCapturer() ?: run {
            reportError("event=webrtc_video_skipped reason=no_camera")
            return false
        }
        val helper = SurfaceTextureHelper.create(CAPTURE_THREAD, eglBase.eglBaseContext)
        val source = f.createVideoSource(capturer.isScreencast)
        capturer.initialize(helper, appContext, source.capturerObserver)
        val track = f.createVideoTrack(VIDEO_TRACK_ID, source)
        videoCapturer = capturer
        surfaceTextureHelper = helper
        videoSource = source
        localVideoTrack = track
        startCapture()
        val sender = peerConnection?.addTrack(track, listOf(STREAM_ID))
        _localVideoTrack.value = track
        Log.i(TAG, "event=webrtc_local_video_started in_connection=${sender != null}")
        return sender != null
    }

    /** Prefers the front camera, then any camera; null when the device has none. */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(true)
        }
        val names = enumerator.deviceNames
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        _isFrontCamera.value = enumerator.isFrontFacing(name)
        return enumerator.createCapturer(name, null)
    }

    private fun startCapture() {
        if (capturing) return
        val capturer = videoCapturer ?: return
        capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
        capturing = true
    }

    private fun stopCapture() {
        if (!capturing) return
        capturing = false
        try {
            videoCapturer?.stopCapture()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun offerConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }

    private fun reportError(message: String) {
        Log.w(TAG, message)
        val callback = onError ?: return
        mainHandler.post { callback(message) }
    }

    /** Runs [block] on the main thread unless connection [gen] has been replaced meanwhile. */
    private fun postIfCurrent(gen: Int, block: () -> Unit) {
        mainHandler.post { if (gen == generation) block() }
    }

    /** Creates an offer or answer and applies it locally; success reaches the local-description callback. */
    private inner class CreateObserver(
        private val pc: PeerConnection,
        private val gen: Int,
        private val kind: String,
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {
            if (gen != generation) return
            pc.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(unused: SessionDescription?) = Unit

                override fun onSetSuccess() {
                    Log.i(TAG, "event=webrtc_local_sdp_applied kind=$kind")
                    postIfCurrent(gen) { onLocalDescription?.invoke(description) }
                }

                override fun onCreateFailure(error: String?) = Unit

                override fun onSetFailure(error: String?) {
                    reportError("event=webrtc_local_sdp_failed kind=$kind message=$error")
                }
            }, description)
        }

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String?) {
            reportError("event=webrtc_sdp_create_failed kind=$kind message=$error")
        }

        override fun onSetFailure(error: String?) = Unit
    }

    /** Reports failures of a set-description step named [step]. */
    private inner class SetObserver(private val step: String) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit

        override fun onSetSuccess() {
            Log.i(TAG, "event=webrtc_sdp_set step=$step")
        }

        override fun onCreateFailure(error: String?) = Unit

        override fun onSetFailure(error: String?) {
            reportError("event=webrtc_sdp_set_failed step=$step message=$error")
        }
    }

    /** Connection events of connection [gen]; callbacks of a replaced connection are ignored. */
    private inner class PeerObserver(private val gen: Int) : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            Log.i(TAG, "event=webrtc_signaling_state state=$state")
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.i(TAG, "event=webrtc_ice_state state=$state")
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            if (gen != generation) return
            Log.i(TAG, "event=webrtc_connection_state state=$state")
            _connectionState.value = state
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            Log.i(TAG, "event=webrtc_ice_gathering state=$state")
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            postIfCurrent(gen) { onIceCandidate?.invoke(candidate) }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        override fun onDataChannel(channel: DataChannel) = Unit

        override fun onRenegotiationNeeded() {
            // Offers are started by the call session (call_accept, camera on, ICE restart).
            Log.i(TAG, "event=webrtc_renegotiation_needed")
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            if (gen != generation) return
            val track = transceiver.receiver.track()
            if (track is VideoTrack) {
                _remoteVideoTrack.value = track
                Log.i(TAG, "event=webrtc_remote_video_track mid=${transceiver.mid}")
            }
        }

        override fun onRemoveTrack(receiver: RtpReceiver) {
            if (gen != generation) return
            if (receiver.track() === _remoteVideoTrack.value) _remoteVideoTrack.value = null
        }
    }

    companion object {
        private const val TAG = "WebRtcManager"
        private const val STREAM_ID = "selnenor_call"
        private const val AUDIO_TRACK_ID = "audio0"
        private const val VIDEO_TRACK_ID = "video0"
        private const val CAPTURE_THREAD = "CallCaptureThread"
        private const val CAPTURE_WIDTH = 1280
        private const val CAPTURE_HEIGHT = 720
        private const val CAPTURE_FPS = 30

        @Volatile
        private var nativeInitialized = false

        /** PeerConnectionFactory.initialize loads the native library; it runs once per process. */
        @Synchronized
        private fun ensureNativeInitialized(context: Context) {
            if (nativeInitialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
            )
            nativeInitialized = true
        }
    }
}
