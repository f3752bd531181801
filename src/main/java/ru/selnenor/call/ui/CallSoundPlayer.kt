/*
 * Plays call tones through MediaPlayer with voice-communication audio attributes: a looping
 * ringback kept until stopped, and a one-shot connected tone that releases itself when it
 * finishes. Each slot holds at most one player. Starting ringback while one exists does nothing,
 * while a new connected tone replaces the previous one. Every player is built by createPlayer and
 * torn down by releaseQuietly, and stopAll clears both slots.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

import ru.selnenor.call.core.logging.CallCoreLogger

class CallSoundPlayer(
    private val context: Context,
    private val logger: CallCoreLogger,
) {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private var ringbackPlayer: MediaPlayer? = null
    private var oneShotPlayer: MediaPlayer? = null

    fun startRingback() {
        // Repeated calls return here, so loops never stack and the running player is never leaked.
        if (ringbackPlayer != null) return
        val player = createPlayer(R.raw.call_ringback, looping = true) ?: return
        player.start()
        ringbackPlayer = player
        logger.iNow(TAG, "event=call_ringback_started")
    }

    fun stopRingback() {
        ringbackPlayer?.let {
            releaseQuietly(it)
            logger.iNow(TAG, "event=call_ringback_stopped")
        }
        ringbackPlayer = null
    }

    fun playConnected() {
        // Releases any tone still playing before it is replaced, so only one one-shot player is
        // alive at a time.
        oneShotPlayer?.let { releaseQuietly(it) }
        val player = createPlayer(R.raw.call_connected, looping = false)
        if (player == null) {
            oneShotPlayer = null
            return
        }
        player.setOnCompletionListener {
            releaseQuietly(player)
            // Identity check: a later playConnected may already have stored a newer player, and
            // that one must not be cleared.
            if (oneShotPlayer === player) {
                oneShotPlayer = null
            }
        }
        player.start()
        oneShotPlayer = player
    }

    fun stopAll() {
        stopRingback()
        oneShotPlayer?.let { releaseQuietly(it) }
        oneShotPlayer = null
    }

    private fun createPlayer(resId: Int, looping: Boolean): MediaPlayer? {
        var created: MediaPlayer? = null
        return try {
            // created records the instance before setup, so the catch block can release it if
            // setDataSource or prepare throws.
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(attributes)
                context.resources.openRawResourceFd(resId).use { descriptor ->
                    setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                }
                isLooping = looping
                prepare()
            }
        } catch (e: Exception) {
            created?.let { releaseQuietly(it) }
            logger.e(TAG, "event=call_sound_create_failed res=$resId err=${e.message}")
            null
        }
    }

    private fun releaseQuietly(player: MediaPlayer) {
        // stop and release are wrapped separately, so an exception from stop still lets release
        // run.
        try {
            player.stop()
        } catch (_: Exception) {
        }
        try {
            player.release()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "CallSoundPlayer"
    }
}
