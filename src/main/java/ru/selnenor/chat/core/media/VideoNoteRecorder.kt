package ru.selnenor.chat.core.media

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records round video notes with CameraX: the front camera is bound to the caller's lifecycle
 * with a [Preview] on the given surface and a [VideoCapture] writing MP4 into the cache
 * (`cacheDir/video_note`). A recording is capped at the video-note limit of the user's plan
 * ([MediaSizeLimits.maxVideoNoteDurationSecFor], with [isPremium] read at each start).
 *
 * [state] follows Idle → Binding → Ready → Recording → Finished (or back to Ready when a
 * recording is cancelled or fails); a finished recording is also offered as an attachment draft
 * on [preparedMedia]. [isBound] tells whether the camera is bound now.
 */
class VideoNoteRecorder(
    private val context: Context,
    private val isPremium: () -> Boolean = { false },
) {
    /** Where the recorder is. */
    sealed class State {
        object Idle : State()
        object Binding : State()
        object Ready : State()
        data class Recording(val durationMs: Long, val maxDurationSec: Int) : State()
        data class Finished(val result: Result) : State()
    }

    /** A finished recording: the MP4 [file] and its length in milliseconds. */
    data class Result(
        val file: File,
        val durationMs: Long,
    )

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _isBound = MutableStateFlow(false)
    val isBound: StateFlow<Boolean> = _isBound.asStateFlow()

    private val _preparedMedia = MutableStateFlow<PreparedChatMedia?>(null)

    /** The last finished recording as an attachment draft; null until one finishes or after release. */
    val preparedMedia: StateFlow<PreparedChatMedia?> = _preparedMedia.asStateFlow()

    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null

    /** True while [cancel] is stopping a recording, so its file is dropped instead of offered. */
    @Volatile private var discardCurrent = false

    /**
     * Binds the front camera to [lifecycleOwner], showing the preview on [surfaceProvider]. [onReady]
     * runs on the main thread once the camera is bound; [onError] when CameraX is unavailable or
     * the binding fails (no camera, camera in use, no device support).
     */
    fun bind(
        lifecycleOwner: LifecycleOwner,
        surfaceProvider: Preview.SurfaceProvider,
        onReady: () -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        _state.value = State.Binding
        val future = try {
            ProcessCameraProvider.getInstance(context)
        } catch (t: Throwable) {
            failBind(t, onError)
            return
        }
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProvider) }
                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.SD))
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
                cameraProvider = provider
                videoCapture = capture
                _isBound.value = true
                _state.value = State.Ready
                Log.i(TAG, "event=video_note_camera_bound")
                onReady()
            } catch (t: Throwable) {
                failBind(t, onError)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Starts recording, with sound when [recordAudio] (the caller has checked the microphone
     * permission). Does nothing unless the camera is bound and idle.
     */
    @SuppressLint("MissingPermission")
    fun start(recordAudio: Boolean) {
        val capture = videoCapture ?: return
        if (_state.value != State.Ready && _state.value !is State.Finished) return
        val maxSec = MediaSizeLimits.maxVideoNoteDurationSecFor(isPremium())
        val dir = File(context.cacheDir, "video_note").apply { mkdirs() }
        val file = File(dir, "vnote_${UUID.randomUUID()}.mp4")
        val options = FileOutputOptions.Builder(file)
            .setDurationLimitMillis(TimeUnit.SECONDS.toMillis(maxSec.toLong()))
            .build()
        discardCurrent = false
        val pending = capture.output.prepareRecording(context, options)
        if (recordAudio) pending.withAudioEnabled()
        _state.value = State.Recording(durationMs = 0L, maxDurationSec = maxSec)
        recording = pending.start(ContextCompat.getMainExecutor(context)) { event -> onEvent(event, file, maxSec) }
        Log.i(TAG, "event=video_note_record_start audio=$recordAudio max_sec=$maxSec")
    }

    /** Stops the recording; the file arrives as [State.Finished] and on [preparedMedia]. */
    fun stop() {
        recording?.stop()
    }

    /** Stops the recording and throws its file away; the camera stays bound. */
    fun cancel() {
        val active = recording
        if (active == null) {
            if (_state.value is State.Finished) _state.value = if (_isBound.value) State.Ready else State.Idle
            return
        }
        discardCurrent = true
        active.stop()
    }

    /** Stops any recording, unbinds the camera and forgets the draft; the recorder goes Idle. */
    fun release() {
        discardCurrent = true
        runCatching { recording?.close() }
        recording = null
        runCatching { cameraProvider?.unbindAll() }
        cameraProvider = null
        videoCapture = null
        _isBound.value = false
        _preparedMedia.value = null
        _state.value = State.Idle
    }

    private fun onEvent(event: VideoRecordEvent, file: File, maxSec: Int) {
        when (event) {
            is VideoRecordEvent.Status -> {
                val ms = TimeUnit.NANOSECONDS.toMillis(event.recordingStats.recordedDurationNanos)
                _state.value = State.Recording(durationMs = ms, maxDurationSec = maxSec)
            }
            is VideoRecordEvent.Finalize -> {
                recording = null
                val ms = TimeUnit.NANOSECONDS.toMillis(event.recordingStats.recordedDurationNanos)
                // A recording cut by the duration limit is complete, not failed.
                val usable = !event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                if (discardCurrent || !usable || !file.isFile || file.length() == 0L) {
                    runCatching { file.delete() }
                    Log.i(TAG, "event=video_note_record_dropped discarded=$discardCurrent error=${event.error}")
                    _state.value = if (_isBound.value) State.Ready else State.Idle
                    return
                }
                val result = Result(file, ms)
                _preparedMedia.value = PreparedChatMedia(
                    file = file,
                    displayName = file.name,
                    mimeType = "video/mp4",
                    mediaType = "video",
                    previewFile = null,
                )
                _state.value = State.Finished(result)
                Log.i(TAG, "event=video_note_record_finished duration_ms=$ms bytes=${file.length()}")
            }
            else -> Unit
        }
    }

    private fun failBind(t: Throwable, onError: (Throwable) -> Unit) {
        Log.w(TAG, "event=video_note_bind_failed type=${t.javaClass.simpleName} message=${t.message}")
        _isBound.value = false
        _state.value = State.Idle
        onError(t)
    }

    private companion object {
        const val TAG = "VideoNoteRecorder"
    }
}
