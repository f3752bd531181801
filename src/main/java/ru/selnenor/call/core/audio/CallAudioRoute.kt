/*
 * Four audio output routes; CallAudioRouter maps any unrecognized device to EARPIECE.
 */
package ru.selnenor.call.core.audio

enum class CallAudioRoute {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH,
}
