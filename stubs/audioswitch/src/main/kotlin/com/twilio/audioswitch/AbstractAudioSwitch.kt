/*
 * Audio-routing stand-in (stubs/audioswitch), not Twilio's library nor LiveKit's fork of it.
 */
package com.twilio.audioswitch

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Lists the outputs Android reports (Bluetooth, wired headset, earpiece, speaker), ordered by
 * [preferredDeviceList], selects the user's choice or else the first, and tells the listener given
 * to [start] on every change. Between [activate] and [deactivate] it holds audio focus (when
 * [manageAudioFocus]), sets [audioMode] and routes to the selected output.
 */
abstract class AbstractAudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    private val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    private val preferredDeviceList: List<Class<out AudioDevice>>,
) {
    protected val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val hasEarpiece = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    var manageAudioFocus = true
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    var audioStreamType = AudioManager.STREAM_VOICE_CALL
    var audioAttributeUsageType = AudioAttributes.USAGE_VOICE_COMMUNICATION
    var audioAttributeContentType = AudioAttributes.CONTENT_TYPE_SPEECH
    var forceHandleAudioRouting = false

    var availableAudioDevices: List<AudioDevice> = emptyList()
        private set
    var selectedAudioDevice: AudioDevice? = null
        private set

    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var userSelected: AudioDevice? = null
    private var focusRequest: AudioFocusRequest? = null
    private var modeBefore = AudioManager.MODE_NORMAL
    private var active = false

    fun start(listener: (audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit) {
        this.listener = listener
        enumerateDevices()
    }

    fun stop() {
        deactivate()
        listener = null
    }

    fun activate() {
        if (active) return
        modeBefore = audioManager.mode
        if (manageAudioFocus) {
            val attributes = AudioAttributes.Builder()
                .setUsage(audioAttributeUsageType)
                .setContentType(audioAttributeContentType)
                .build()
            focusRequest = AudioFocusRequest.Builder(focusMode)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
                .also { audioManager.requestAudioFocus(it) }
        }
        audioManager.mode = audioMode
        active = true
        selectedAudioDevice?.let(::route)
    }

    fun deactivate() {
        if (!active) return
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        audioManager.mode = modeBefore
        active = false
    }

    /** Chooses [audioDevice] (null goes back to the preferred order) and applies it when active. */
    fun selectDevice(audioDevice: AudioDevice?) {
        userSelected = audioDevice
        enumerateDevices()
    }

    /** Sends the call's audio to [device]. */
    protected abstract fun route(device: AudioDevice)

    private fun enumerateDevices() {
        val types = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        val wired = types.any { it in WIRED_TYPES }
        val found = buildList {
            if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in types) add(AudioDevice.BluetoothHeadset)
            if (wired) add(AudioDevice.WiredHeadset)
            // A plugged headset takes the earpiece's place, as on a phone.
            if (hasEarpiece && !wired) add(AudioDevice.Earpiece)
            add(AudioDevice.Speakerphone)
        }
        availableAudioDevices = found.sortedBy { device ->
            preferredDeviceList.indexOf(device.javaClass).takeIf { it >= 0 } ?: preferredDeviceList.size
        }
        val chosen = userSelected?.takeIf { it in availableAudioDevices } ?: availableAudioDevices.firstOrNull()
        val changed = chosen != selectedAudioDevice
        selectedAudioDevice = chosen
        if (active && changed) chosen?.let(::route)
        listener?.invoke(availableAudioDevices, chosen)
    }

    private companion object {
        val WIRED_TYPES = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)
    }
}
