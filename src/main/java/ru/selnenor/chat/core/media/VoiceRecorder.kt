/*
 * Records voice notes from the microphone into uniquely named files under the cache "voice"
 * directory. The output is Opus in OGG on Android Q and later, and AAC in MP4 on older versions.
 * start() prepares the recorder, moves [state] to Recording and launches a poller coroutine on
 * Dispatchers.Default. Every amplitudePollMs the poller feeds the amplitude into [waveform] and
 * republishes elapsed time, turning the state to Finishing at the duration cap. stop() ends the
 * poller, finalizes and validates the file, and publishes the result; cancel() deletes it. Both
 * return to Idle through cleanupState(), and the poller reads the fields they clear from another
 * thread.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Records voice notes into the cache directory and exposes the recording [state].
 */
class VoiceRecorder(
    private val context: Context,
    private val isPremium: () -> Boolean = { false },
    internal val amplitudePollMs: Long = 50L,
) {
    sealed class State {
        object Idle : State()
        data class Recording(
            val durationMs: Long,
            val lastAmplitude: Int,
            val isLocked: Boolean,
            val maxDurationSec: Int,
        ) : State()
        object Finishing : State()
    }

    data class VoiceRecordingResult(
        val file: File,
        val mimeType: String,
        val durationMs: Int,
        val waveform: ByteArray,
    )

    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _recordingResult = MutableStateFlow<VoiceRecordingResult?>(null)

    /** The last finished recording; null again once a new one starts. */
    val recordingResult: StateFlow<VoiceRecordingResult?> = _recordingResult.asStateFlow()

    internal var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var mimeTypeLast: String = "audio/ogg"
    internal var startedAtMs: Long = 0L
    internal var locked: Boolean = false
    private var pollerJob: Job? = null
    private var pollerScope: CoroutineScope? = null
    internal var waveform: VoiceWaveformGenerator = VoiceWaveformGenerator()

    fun start(): String? {
        // While Recording or Finishing, start() makes no new recorder and returns the current
        // file's path.
        if (_state.value !is State.Idle) return currentFile?.absolutePath
        // The cap is fixed once per recording, so a change in isPremium only applies to the next
        // start().
        val maxDurationSec = MediaSizeLimits.maxVoiceDurationSecFor(isPremium())
        val (file, mimeType) = createOutputFile()
        // Build and prepare/start are guarded separately so a rejected
        // format/encoder combination cannot crash the process.
        val mr = try {
            buildRecorder(file)
        } catch (t: Throwable) {
            Log.w("VoiceRecorder", "event=voice_build_recorder_failed type=${t.javaClass.simpleName} message=${t.message}")
            // Removes any partial output, since nothing refers to this file once start() returns
            // null.
            runCatching { file.delete() }
            return null
        }
        try {
            mr.prepare()
            mr.start()
        } catch (t: Throwable) {
            Log.w("VoiceRecorder", "event=voice_prepare_or_start_failed type=${t.javaClass.simpleName} message=${t.message}")
            runCatching { mr.release() }
            runCatching { file.delete() }
            return null
        }
        // Fields are assigned only after a successful start, so a failed start leaves the state
        // Idle and the old fields untouched.
        recorder = mr
        currentFile = file
        startedAtMs = SystemClock.elapsedRealtime()
        locked = false
        // A fresh generator keeps samples from the previous recording out of this waveform.
        waveform = VoiceWaveformGenerator()
        _state.value = State.Recording(
            durationMs = 0L,
            lastAmplitude = 0,
            isLocked = false,
            maxDurationSec = maxDurationSec,
        )

        // Each recording gets its own scope, which stop() and cancel() cancel together with the
        // job.
        val scope = CoroutineScope(Dispatchers.Default)
        pollerScope = scope
        pollerJob = scope.launch {
            // For example, a 60 s cap gives 60_000 ms.
            val maxDurationMs = maxDurationSec.toLong() * 1_000L
            while (true) {
                delay(amplitudePollMs)
                // cleanupState() nulls [recorder], which ends the loop on the next tick.
                val active = recorder ?: break
                // If reading maxAmplitude fails, the sample is recorded as 0.
                val amp = runCatching { active.maxAmplitude }.getOrDefault(0)
                waveform.appendAmplitude(amp)
                val elapsed = SystemClock.elapsedRealtime() - startedAtMs
                // The update only replaces the Recording state it read, so Idle set by cleanup is kept.
                val prev = _state.value
                // Exits if the state left Recording or a newer recording replaced the recorder
                // this loop was polling.
                if (prev !is State.Recording || recorder !== active) return@launch
                // If lock() swapped the state in between, the write is skipped and retried on the
                // next tick. The amplitude is still in the waveform and the cap check is deferred.
                if (!_state.compareAndSet(prev, State.Recording(
                    durationMs = elapsed,
                    lastAmplitude = amp,
                    isLocked = locked,
                    maxDurationSec = maxDurationSec,
                ))) continue
                // The cap is checked after publishing, so the last Recording state already shows
                // an elapsed time at or past the cap.
                if (elapsed >= maxDurationMs) break
            }
            // The loop ends at the duration cap or once the recorder is gone;
            // stop emitting Recording updates.
            val last = _state.value
            if (last is State.Recording) {
                // The recorder keeps running in Finishing, because [recorder] is still set. stop()
                // or cancel() still has to finalize it.
                _state.compareAndSet(last, State.Finishing)
            }
        }
        // Read by stop() for the result's mimeType.
        mimeTypeLast = mimeType
        return file.absolutePath
    }

    fun lock() {
        val s = _state.value
        if (s !is State.Recording) return
        // The poller copies [locked] into every later update, so the lock survives its next write.
        locked = true
        _state.value = s.copy(isLocked = true)
    }

    fun stop(): VoiceRecordingResult? {
        val active = recorder ?: return null
        val file = currentFile ?: return null
        pollerJob?.cancel()
        pollerScope?.cancel()
        pollerJob = null
        pollerScope = null
        // Measured before the recorder stops, and clamped so it is never negative.
        val durationMs = (SystemClock.elapsedRealtime() - startedAtMs).toInt().coerceAtLeast(0)
        val waveformBytes = waveform.build()
        val stopped = runCatching {
            active.stop()
        }
        // A failed stop discards the file and returns null without publishing a result.
        if (stopped.isFailure) {
            runCatching { active.release() }
            runCatching { file.delete() }
            cleanupState()
            return null
        }
        runCatching { active.release() }
        cleanupState()
        // For example, a 150 ms tap is under MIN_USEFUL_MS and is deleted.
        if (durationMs < MIN_USEFUL_MS || !file.exists() || file.length() <= 0L) {
            runCatching { file.delete() }
            return null
        }
        return VoiceRecordingResult(
            file = file,
            mimeType = mimeTypeLast,
            durationMs = durationMs,
            waveform = waveformBytes,
        ).also { _recordingResult.value = it }
    }

    // Works from any state; errors from stopping, releasing or deleting are ignored.
    fun cancel() {
        val active = recorder
        val file = currentFile
        pollerJob?.cancel()
        pollerScope?.cancel()
        pollerJob = null
        pollerScope = null
        if (active != null) {
            runCatching { active.stop() }
            runCatching { active.release() }
        }
        if (file != null) {
            runCatching { file.delete() }
        }
        cleanupState()
    }

    private fun cleanupState() {
        recorder = null
        currentFile = null
        startedAtMs = 0L
        locked = false
        // Idle is set last, so a poller holding a stale Recording value fails its compareAndSet
        // and exits.
        _state.value = State.Idle
    }

    private fun buildRecorder(target: File): MediaRecorder {
        // On S and later the recorder is built with the context.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        // Both branches record 16 kHz mono; the bit rate is 16 kbps for Opus and 32 kbps for AAC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mr.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            mr.setAudioSamplingRate(16_000)
            mr.setAudioChannels(1)
            mr.setAudioEncodingBitRate(16_000)
        } else {
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(16_000)
            mr.setAudioChannels(1)
            mr.setAudioEncodingBitRate(32_000)
        }
        mr.setOutputFile(target.absolutePath)
        return mr
    }

    private fun createOutputFile(): Pair<File, String> {
        // The result of mkdirs() is ignored; random UUID names keep files from colliding.
        val dir = File(context.cacheDir, "voice").apply { mkdirs() }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(dir, "voice_${UUID.randomUUID()}.ogg") to "audio/ogg"
        } else {
            File(dir, "voice_${UUID.randomUUID()}.m4a") to "audio/mp4"
        }
    }

    companion object {
        /**
         * Milliseconds; shorter recordings are discarded by stop().
         */
        private const val MIN_USEFUL_MS = 200
    }
}
