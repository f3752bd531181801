/*
 * Audio-routing stand-in (stubs/audioswitch), not Twilio's library nor LiveKit's fork of it.
 */
package com.twilio.audioswitch

import android.content.Context
import android.media.AudioManager

/** The switch LiveKit uses before Android 6: the speakerphone flag and Bluetooth SCO. */
class LegacyAudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList) {
    override fun route(device: AudioDevice) = routeLegacy(audioManager, device)

    internal companion object {
        @Suppress("DEPRECATION")
        fun routeLegacy(audioManager: AudioManager, device: AudioDevice) {
            val bluetooth = device is AudioDevice.BluetoothHeadset
            if (bluetooth) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = bluetooth
            audioManager.isSpeakerphoneOn = device is AudioDevice.Speakerphone
        }
    }
}
