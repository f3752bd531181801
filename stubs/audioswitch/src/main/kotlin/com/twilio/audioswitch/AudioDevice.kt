/*
 * Audio-routing stand-in (stubs/audioswitch), not Twilio's library nor LiveKit's fork of it.
 */
package com.twilio.audioswitch

/** An audio output a call can use. */
sealed class AudioDevice {
    data object BluetoothHeadset : AudioDevice()

    data object WiredHeadset : AudioDevice()

    data object Earpiece : AudioDevice()

    data object Speakerphone : AudioDevice()
}
