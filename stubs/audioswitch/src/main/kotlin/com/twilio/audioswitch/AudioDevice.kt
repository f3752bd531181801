/*
 * Audio-routing stand-in (stubs/audioswitch), not Twilio's library nor LiveKit's fork of it.
 */
package com.twilio.audioswitch

/** An audio output a call can use. */
sealed class AudioDevice {
    abstract val name: String

    data class BluetoothHeadset(override val name: String = "Bluetooth") : AudioDevice()

    data class WiredHeadset(override val name: String = "Wired Headset") : AudioDevice()

    data class Earpiece(override val name: String = "Earpiece") : AudioDevice()

    data class Speakerphone(override val name: String = "Speakerphone") : AudioDevice()
}
