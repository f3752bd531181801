package ru.selnenor.call.core.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.selnenor.call.core.logging.CallCoreLogger

/**
 * Thin facade over LiveKit's [AudioSwitchHandler].
 *
 * Device priority:
 * Bluetooth > Wired Headset > Earpiece > Speakerphone for audio-only calls,
 * Bluetooth > Wired Headset > Speakerphone > Earpiece for video calls.
 *
 * [selectedRoute] reflects the currently selected audio device, or `null`
 * when none is selected or the router is stopped.
 */
class CallAudioRouter(context: Context, private val logger: CallCoreLogger) {

    /**
     * Application context, so the router never holds a reference to an Activity.
     */
    private val handler = AudioSwitchHandler(context.applicationContext)

    private val _selectedRoute = MutableStateFlow<CallAudioRoute?>(null)
    val selectedRoute: StateFlow<CallAudioRoute?> = _selectedRoute.asStateFlow()

    init {
        handler.audioDeviceChangeListener = { _, device ->
            val route = device?.toRoute()
            // A null device means no route is selected, so this also publishes null.
            _selectedRoute.value = route
            logger.iNow(TAG, "event=call_audio_route_changed route=${route?.name ?: "none"}")
        }
    }

    fun start(callType: String) {
        // Only the exact, case-sensitive string "video" picks the video priority; anything else is
        // treated as audio-only.
        val priority = if (callType == "video") VIDEO_CALL_PRIORITY else AUDIO_CALL_PRIORITY
        // Set before start() so the priority list is already in place when the handler starts.
        handler.preferredDeviceList = priority
        handler.start()
        logger.iNow(TAG, "event=call_audio_router_started type=$callType")
    }

    fun stop() {
        handler.stop()
        _selectedRoute.value = null
        logger.iNow(TAG, "event=call_audio_router_stopped")
    }

    /**
     * Toggle between speakerphone and the highest-priority "private" route.
     *
     * @param enabled `true` -> route audio to loudspeaker, `false` -> bring it back
     *                to bluetooth/headset/earpiece (whichever is present).
     * @return `true` if a matching device was found and selected.
     */
    fun setSpeakerphone(enabled: Boolean): Boolean {
        // With enabled=false, Speakerphone is never chosen: Bluetooth, then wired, then earpiece.
        // On no match nothing is changed.
        val chosen = pickAudioSwitchTarget(handler.availableAudioDevices, enabled)
        if (chosen == null) {
            logger.w(TAG, "event=call_speaker_no_device enabled=$enabled devices=${handler.availableAudioDevices.size}")
            return false
        }
        handler.selectDevice(chosen)
        return true
    }

    /** Switches to speakerphone if the current route is the earpiece. */
    fun autoSpeakerForVideo() {
        // Only the earpiece is overridden; Bluetooth, headset, speaker and a null route (stopped)
        // are left as they are.
        if (_selectedRoute.value != CallAudioRoute.EARPIECE) return
        logger.iNow(TAG, "event=call_audio_auto_speaker_on_video")
        setSpeakerphone(true)
    }

    /**
     * Unknown device subclasses fall back to EARPIECE, so autoSpeakerForVideo treats them as
     * earpiece.
     */
    private fun AudioDevice.toRoute(): CallAudioRoute = when (this) {
        is AudioDevice.BluetoothHeadset -> CallAudioRoute.BLUETOOTH
        is AudioDevice.WiredHeadset -> CallAudioRoute.WIRED_HEADSET
        is AudioDevice.Speakerphone -> CallAudioRoute.SPEAKER
        is AudioDevice.Earpiece -> CallAudioRoute.EARPIECE
        else -> CallAudioRoute.EARPIECE
    }

    companion object {
        private const val TAG = "CallAudioRouter"

        private val AUDIO_CALL_PRIORITY: List<Class<out AudioDevice>> = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Earpiece::class.java,
            AudioDevice.Speakerphone::class.java,
        )

        private val VIDEO_CALL_PRIORITY: List<Class<out AudioDevice>> = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Speakerphone::class.java,
            AudioDevice.Earpiece::class.java,
        )
    }
}

/**
 * Returns the device to pass to `AudioSwitchHandler.selectDevice()`, or `null`
 * if no compatible route is present in [devices] for the requested [speaker]
 * mode. Logging stays in the caller; this function has no I/O.
 */
fun pickAudioSwitchTarget(devices: List<AudioDevice>, speaker: Boolean): AudioDevice? {
    return if (speaker) {
        devices.firstOrNull { it is AudioDevice.Speakerphone }
    } else {
        // Same order as the head of both priority lists, with speakerphone excluded; the first
        // match of each type wins.
        devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
            ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
            ?: devices.firstOrNull { it is AudioDevice.Earpiece }
    }
}
