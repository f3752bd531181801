/*
 * Keeps an ongoing call alive as a foreground service and shows it in a persistent notification. A
 * caller starts it through start, passing the call details as extras; onStartCommand builds the
 * notification, promotes the service to the foreground, and begins watching either the 1:1
 * session's UI state or the group controller's connection state. The same entry point also handles
 * ACTION_UPDATE_STATE, which re-posts the notification with a phase suffix, and ACTION_HANGUP,
 * sent by the notification's button, which ends the call and stops the service. The companion
 * flags isCallActive and lastReportedState are shared between callers and the running instance,
 * and updateState forwards nothing until a start intent has set isCallActive. The notification
 * text, deep link and chronometer base are kept on the instance, so every re-post rebuilds the
 * same notification.
 */
package ru.selnenor.call.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.selnenor.call.core.group.GroupCallConnectionState

/**
 * Foreground-сервис для удержания звонка в фоновом режиме.
 *
 * Показывает persistent notification с информацией о звонке
 * и предотвращает убийство процесса системой во время активного звонка.
 *
 * Для 1:1 звонков следит за [CallSessionController.uiState] (таймер в уведомлении),
 * для групповых — за [GroupCallController.connectionState] (остановка сервиса).
 * Кнопка «Завершить» вызывает [CallSessionController.hangup] только для 1:1,
 * для групп — [GroupCallController.disconnect].
 */
class CallService : Service() {

    companion object {
        private const val TAG = "CallService"
        private const val NOTIFICATION_ID = 6001
        const val ACTION_HANGUP = "ru.selnenor.call.ui.ACTION_HANGUP"

        @Volatile
        var isCallActive: Boolean = false
            private set

        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_IS_GROUP = "is_group"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_PEER_ID = "peer_id"

        /** Запускает сервис для звонка любого типа. */
        fun start(
            context: Context,
            callerName: String,
            callType: String,
            callId: String,
            isGroup: Boolean = false,
            roomId: String = "",
            peerId: String = ""
        ) {
            val intent = Intent(context, CallService::class.java).apply {
                putExtra(EXTRA_CALLER_NAME, callerName)
                putExtra(EXTRA_CALL_TYPE, callType)
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_IS_GROUP, isGroup)
                putExtra(EXTRA_ROOM_ID, roomId)
                putExtra(EXTRA_PEER_ID, peerId)
            }
            // A service started with startForegroundService must call startForeground shortly
            // afterwards; the start path in onStartCommand does this through
            // CallFgsTypes.startForeground.
            context.startForegroundService(intent)
        }

        /** Останавливает сервис. */
        fun stop(context: Context) {
            // Clearing the last phase means the first updateState of the next call is forwarded,
            // even if it has the same name as the previous call's last phase.
            lastReportedState = ""
            context.stopService(Intent(context, CallService::class.java))
        }

        private const val ACTION_UPDATE_STATE = "ru.selnenor.call.ui.ACTION_UPDATE_STATE"
        private const val EXTRA_STATE = "call_state"

        /** The last [CallState] name passed to [updateState], so only changes reach the service. */
        @Volatile
        private var lastReportedState = ""

        /**
         * Told the 1:1 call's phase (a [CallState] name) on every UI change. While the service
         * runs, a changed phase is forwarded so the notification shows it (connecting, ringing,
         * reconnecting); the service is never started from here.
         */
        fun updateState(context: Context, state: String) {
            // For example, two RINGING updates while active send one intent; while inactive
            // nothing is sent and lastReportedState stays unchanged, so the phase is forwarded
            // once the service is running.
            if (!isCallActive || state == lastReportedState) return
            lastReportedState = state
            val intent = Intent(context, CallService::class.java).setAction(ACTION_UPDATE_STATE).putExtra(EXTRA_STATE, state)
            // A start the system refuses only costs the status line, never the call.
            runCatching { context.startService(intent) }.onFailure { error ->
                CallUiRuntime.hostOrNull()?.logger?.w(TAG, "event=call_fgs_state_update_failed state=$state err=${error.message}")
            }
        }
    }

    private val host: CallUiHost
        get() = CallUiRuntime.requireHost()

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var groupWatchJob: Job? = null
    private var sessionWatchJob: Job? = null
    private var isGroupCall = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Hangup and state-update intents are checked first and return without touching isGroupCall;
     * any other intent, including a null one, is treated as a start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_HANGUP) {
            // The controller that ends the call is chosen by isGroupCall, as set by the last start
            // intent this instance handled.
            if (isGroupCall) {
                CallUiRuntime.hostOrNull()?.groupCallController()?.disconnect()
            } else {
                val controller = CallUiRuntime.sessionControllerOrNull()
                // The 1:1 hangup only runs while a session is active, but the service stops either
                // way.
                if (controller?.isSessionActive() == true) {
                    CallUiRuntime.hostOrNull()?.logger?.iNow(
                        TAG,
                        "event=call_notification_hangup group=false"
                    )
                    controller.hangup()
                }
            }
            // Clearing the flag before stopSelf makes updateState drop phase updates at once,
            // without waiting for onDestroy.
            isCallActive = false
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_UPDATE_STATE) {
            showCallState(intent.getStringExtra(EXTRA_STATE).orEmpty())
            return START_NOT_STICKY
        }

        // Missing extras fall back: the name to a string resource, the type to audio, the id to
        // empty and group to false.
        val callerName = intent?.getStringExtra(EXTRA_CALLER_NAME)
            ?: getString(R.string.call_fallback_caller)
        val callType = intent?.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
        val callId = intent?.getStringExtra(EXTRA_CALL_ID) ?: ""
        isGroupCall = intent?.getBooleanExtra(EXTRA_IS_GROUP, false) == true
        isCallActive = true

        val callTypeLabel = when {
            isGroupCall -> getString(R.string.call_type_group)
            callType == "video" -> getString(R.string.call_type_video)
            else -> getString(R.string.call_type_audio)
        }

        val deepLink = OngoingCallDeepLink(
            isGroup = isGroupCall,
            callId = callId,
            roomId = intent?.getStringExtra(EXTRA_ROOM_ID) ?: "",
            peerId = intent?.getStringExtra(EXTRA_PEER_ID) ?: "",
            displayName = callerName,
            callType = callType,
        )

        // Stored so showCallState and the session watcher can rebuild the notification with the
        // same base text and tap target.
        lastNotificationText = "$callTypeLabel — $callerName"
        lastDeepLink = deepLink

        // A 1:1 call that is already connected gets its timer at once from the session's connect
        // time; 0 means no chronometer until the watcher sees a connect time.
        val connectedAt = if (isGroupCall) {
            0L
        } else {
            CallUiRuntime.sessionControllerOrNull()?.uiState?.value?.callConnectedAtMillis ?: 0L
        }
        // Recording the base here stops the watcher from re-posting the time the notification was
        // just built with.
        appliedChronometerBase = connectedAt

        val notification = createCallNotification(lastNotificationText, deepLink, connectedAt)
        // The returned type is only used for the log line below.
        val fgsType = CallFgsTypes.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            CallFgsTypes.ongoingCallType(this),
            TAG,
        )

        CallUiRuntime.hostOrNull()?.logger?.iNow(
            TAG,
            "event=call_fgs_started call_id=$callId call_type=$callType fgs_type=${CallFgsTypes.label(fgsType)}",
        )

        // Each watcher returns early if its job already exists, so a repeated start intent does
        // not launch a second collector.
        if (isGroupCall) {
            startGroupStateWatch()
        } else {
            startSessionStateWatch()
        }

        return START_NOT_STICKY
    }

    internal var lastDeepLink: OngoingCallDeepLink? = null
    internal var lastNotificationText: String = ""
    internal var appliedChronometerBase: Long = 0L

    /** Re-posts the 1:1 notification with the phase's status; group calls keep their text. */
    private fun showCallState(state: String) {
        // Until a start intent has built a deep link there is nothing to re-post, so phase updates
        // are dropped.
        val link = lastDeepLink ?: return
        if (isGroupCall) return
        // For example, a base text of T with RINGING gives T, a middle dot and the ringing string;
        // any other name maps to null and restores the plain text, removing an earlier suffix.
        val status = when (state) {
            CallState.CONNECTING.name -> getString(R.string.call_status_connecting)
            CallState.RINGING.name -> getString(R.string.call_status_ringing)
            CallState.RECONNECTING.name -> getString(R.string.call_status_reconnecting)
            else -> null
        }
        val text = status?.let { "$lastNotificationText · $it" } ?: lastNotificationText
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Passing appliedChronometerBase keeps a running timer through the status change.
        notificationManager.notify(NOTIFICATION_ID, createCallNotification(text, link, appliedChronometerBase))
        CallUiRuntime.hostOrNull()?.logger?.i(TAG, "event=call_fgs_state state=$state")
    }

    private fun startSessionStateWatch() {
        if (sessionWatchJob != null) return
        val controller = CallUiRuntime.sessionControllerOrNull() ?: return
        sessionWatchJob = serviceScope.launch {
            // The notification is re-posted only when a connect time appears or changes and the
            // call has not ended. For example, with base 0 an emission of 5000 re-posts and sets
            // base 5000, while later emissions of 5000 do nothing. The re-post uses
            // lastNotificationText, so any phase suffix is dropped.
            controller.uiState.collect { state ->
                val connectedAt = state.callConnectedAtMillis
                if (connectedAt > 0L && connectedAt != appliedChronometerBase && !state.ended) {
                    appliedChronometerBase = connectedAt
                    // The base is updated before the link check, so a missing link still marks
                    // this connect time as handled.
                    val link = lastDeepLink ?: return@collect
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        createCallNotification(lastNotificationText, link, connectedAt),
                    )
                }
            }
        }
    }

    private fun startGroupStateWatch() {
        if (groupWatchJob != null) return
        val controller = CallUiRuntime.hostOrNull()?.groupCallController() ?: return
        groupWatchJob = serviceScope.launch {
            controller.connectionState.collect { state ->
                when (state) {
                    // Any of these three states means the group call is over, so the service
                    // clears the flag and stops itself; all other states are ignored.
                    GroupCallConnectionState.DISCONNECTED,
                    GroupCallConnectionState.FAILED,
                    GroupCallConnectionState.IDLE -> {
                        CallUiRuntime.hostOrNull()?.logger?.iNow(
                            TAG,
                            "event=call_fgs_stop_on_group_state state=$state",
                        )
                        isCallActive = false
                        stopSelf()
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope ends both collectors; the job fields are cleared as well.
        groupWatchJob = null
        sessionWatchJob = null
        serviceScope.cancel()
        isCallActive = false
        // Reset here too, so the next call's first phase is forwarded after a stop that did not go
        // through stop().
        lastReportedState = ""
        Log.d(TAG, "CallService destroyed")
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing-call notification silent. Creating a channel whose id
        // already exists leaves its settings in place, so doing this on every onCreate is
        // harmless.
        val channel = NotificationChannel(
            host.ongoingCallChannelId,
            host.ongoingCallChannelName,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.call_notification_channel_desc)
            setShowBadge(false)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    internal fun createCallNotification(
        text: String,
        deepLink: OngoingCallDeepLink,
        chronometerBaseMillis: Long = 0L,
    ): Notification {
        val context = this
        // Every re-post uses the same request code with FLAG_UPDATE_CURRENT, so a tap always opens
        // the most recent deep link.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            host.buildOngoingCallContentIntent(context, deepLink),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The button's intent returns to onStartCommand as ACTION_HANGUP, which takes the hangup
        // branch.
        val hangupIntent = Intent(context, CallService::class.java).apply {
            action = ACTION_HANGUP
        }
        val hangupPendingIntent = PendingIntent.getService(
            context,
            1,
            hangupIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, host.ongoingCallChannelId)
            .setContentTitle(host.ongoingCallContentTitle)
            .setContentText(text)
            .setSmallIcon(host.ongoingCallSmallIconRes)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(contentIntent)
            .addAction(0, getString(R.string.call_hang_up), hangupPendingIntent)
            .apply {
                // The chronometer counts up from the connect time and is shown only when that time
                // is known; with 0 the notification shows no time at all.
                if (chronometerBaseMillis > 0L) {
                    setWhen(chronometerBaseMillis)
                    setShowWhen(true)
                    setUsesChronometer(true)
                }
            }

        return builder.build()
    }
}
