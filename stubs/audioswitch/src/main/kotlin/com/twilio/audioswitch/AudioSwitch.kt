/*
 * Audio-routing stand-in (stubs/audioswitch), not Twilio's library nor LiveKit's fork of it.
 */
package com.twilio.audioswitch

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** The switch LiveKit uses from Android 6: from Android 12 it names the communication device. */
class AudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList) {
    override fun route(device: AudioDevice) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return LegacyAudioSwitch.routeLegacy(audioManager, device)
        val types = when (device) {
            is AudioDevice.BluetoothHeadset -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            is AudioDevice.WiredHeadset -> setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)
            is AudioDevice.Earpiece -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            is AudioDevice.Speakerphone -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        }
        val target = audioManager.availableCommunicationDevices.firstOrNull { it.type in types }
        if (target != null) audioManager.setCommunicationDevice(target) else audioManager.clearCommunicationDevice()
    }
}
