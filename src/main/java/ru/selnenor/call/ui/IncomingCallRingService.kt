/*
 * Plays the ringtone and vibration for an incoming call inside a foreground service until the call
 * is stopped or a 35 s timeout fires. Callers use the companion start(), which passes the call id,
 * notification and notification id as extras. onStartCommand then promotes the service to the
 * foreground, starts ringing, takes a time-limited wake lock, connects signalling and arms the
 * timeout that calls stopSelf; onDestroy undoes each of these. The static activeCallId and
 * activeNotificationId are shared by the companion and the instance: stop() uses them to ignore
 * requests for a different call, and a new command uses them to cancel the previous notification.
 */
package ru.selnenor.call.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

internal class IncomingCallRingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Stops ringing if the call is neither answered nor declined in time.
    private val timeoutRunnable = Runnable {
        CallUiRuntime.hostOrNull()?.logger?.iNow(TAG, "event=ring_fgs_timeout")
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives an empty id, which is stored as null below.
        val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val host = CallUiRuntime.hostOrNull()
        @Suppress("DEPRECATION")
        val notification = intent
            ?.getParcelableExtra<Notification>(EXTRA_NOTIFICATION)
            ?: fallbackNotification()
        // Zero or negative ids, including start()'s default of 0, fall back to the host's id and
        // then to 7001.
        val notificationId = intent?.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
            ?.takeIf { it > 0 }
            ?: host?.incomingCallNotificationId
            ?: DEFAULT_RING_NOTIFICATION_ID

        // Cancels a notification posted under an earlier id so that only the current call's
        // notification remains.
        if (activeNotificationId != 0 && activeNotificationId != notificationId) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(activeNotificationId)
        }
        activeCallId = callId.takeIf(String::isNotBlank)
        activeNotificationId = notificationId

        val resolvedType = CallFgsTypes.startForeground(
            this,
            notificationId,
            notification,
            CallFgsTypes.baseType(this),
            TAG,
        )
        startRinging()
        // Taken once per service instance with the same 35 s limit as the ring, so it lapses on
        // its own even if onDestroy never runs.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                .apply { acquire(RING_TIMEOUT_MS) }
        }
        // Any exception, including one from requireHost, is only logged; ringing continues without
        // signalling.
        runCatching { CallUiRuntime.requireHost().signalHandler().connect() }
            .onFailure { error ->
                CallUiRuntime.hostOrNull()?.logger?.e(
                    TAG,
                    "event=ring_fgs_signal_connect_failed call_id=$callId type=${error.javaClass.simpleName}",
                )
            }
        // Removing first restarts the window instead of stacking timers: a repeat command at 20 s
        // moves the stop to 55 s.
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, RING_TIMEOUT_MS)
        CallUiRuntime.hostOrNull()?.logger?.iNow(
            TAG,
            "event=ring_fgs_started call_id=$callId fgs_type=${CallFgsTypes.label(resolvedType)}",
        )
        // If the process is killed, the system does not recreate the service, so ringing is not
        // resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutRunnable)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        stopRinging()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        activeCallId = null
        activeNotificationId = 0
        CallUiRuntime.hostOrNull()?.logger?.i(TAG, "event=ring_fgs_stopped")
        super.onDestroy()
    }

    /**
     * Stops any current player and vibration first so a repeated start command never leaves two
     * running; the ringtone and the vibration fail independently.
     */
    private fun startRinging() {
        stopRinging()
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setDataSource(this@IncomingCallRingService, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build(),
                )
                isLooping = true
                prepare()
                start()
            }
        } catch (error: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            CallUiRuntime.hostOrNull()?.logger?.e(TAG, "event=ring_fgs_ringtone_failed message=${error.message}")
        }

        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Timings alternate off and on starting with off; repeat index 0 loops the whole 4000
            // ms cycle, so the last and first 1000 ms pulses join into 2000 ms.
            val pattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (error: Exception) {
            CallUiRuntime.hostOrNull()?.logger?.e(TAG, "event=ring_fgs_vibration_failed message=${error.message}")
        }
    }

    /**
     * Release runs in finally so the player is freed even when stop() throws on a player that
     * never started.
     */
    private fun stopRinging() {
        try {
            mediaPlayer?.stop()
        } catch (error: Exception) {
            CallUiRuntime.hostOrNull()?.logger?.e(TAG, "event=ring_fgs_ringtone_stop_failed message=${error.message}")
        } finally {
            mediaPlayer?.release()
        }
        mediaPlayer = null

        try {
            vibrator?.cancel()
        } catch (error: Exception) {
            CallUiRuntime.hostOrNull()?.logger?.e(TAG, "event=ring_fgs_vibration_stop_failed message=${error.message}")
        }
        vibrator = null
    }

    /**
     * Used when the intent carries no notification, such as a null intent; host values override
     * the built-in channel, title and icon.
     */
    private fun fallbackNotification(): Notification {
        val host = CallUiRuntime.hostOrNull()
        return NotificationCompat.Builder(this, host?.ongoingCallChannelId ?: "selnenor_ongoing_call")
            .setContentTitle(host?.ongoingCallContentTitle ?: getString(R.string.call_notification_fallback_title))
            .setContentText(getString(R.string.call_notification_incoming))
            .setSmallIcon(host?.ongoingCallSmallIconRes ?: android.R.drawable.sym_call_incoming)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val TAG = "IncomingCallRing"
        private const val WAKE_LOCK_TAG = "selnenor_call_ui:incoming_call_ring"
        private const val RING_TIMEOUT_MS = 35_000L

        private const val DEFAULT_RING_NOTIFICATION_ID = 7001

        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_NOTIFICATION = "ring_notification"
        const val EXTRA_NOTIFICATION_ID = "ring_notification_id"

        /**
         * Written from start() on the caller's thread and from the service on the main thread,
         * hence volatile.
         */
        @Volatile
        var activeCallId: String? = null
            private set

        @Volatile
        private var activeNotificationId: Int = 0

        /**
         * Returns false when the platform refuses the service start, for example a
         * foreground-service start from the background; the error message is cut to 120 characters
         * in the log.
         */
        fun start(
            context: Context,
            callId: String,
            notification: Notification,
            notificationId: Int = 0,
        ): Boolean {
            val intent = Intent(context, IncomingCallRingService::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_NOTIFICATION, notification)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
            return try {
                context.startForegroundService(intent)
                // Set as soon as the request is accepted, before onStartCommand runs, so an early
                // stop(callId) already matches this call.
                activeCallId = callId
                true
            } catch (error: Exception) {
                CallUiRuntime.hostOrNull()?.logger?.e(
                    TAG,
                    "event=ring_fgs_start_rejected call_id=$callId type=${error.javaClass.simpleName} message=${error.message?.take(120)}",
                )
                false
            }
        }

        /**
         * Skips only when both ids are known and differ: with active "a", stop("b") is ignored,
         * while stop(null) or stop with no active call always stops the service.
         */
        fun stop(context: Context, callId: String? = null) {
            val currentCallId = activeCallId
            if (callId != null && currentCallId != null && callId != currentCallId) {
                CallUiRuntime.hostOrNull()?.logger?.i(
                    TAG,
                    "event=ring_fgs_stop_skipped call_id=$callId active_call_id=$currentCallId",
                )
                return
            }
            context.stopService(Intent(context, IncomingCallRingService::class.java))
        }
    }
}
