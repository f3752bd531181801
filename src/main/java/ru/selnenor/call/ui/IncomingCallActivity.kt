package ru.selnenor.call.ui

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import java.lang.ref.WeakReference
import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.call.core.model.CallSignal
import ru.selnenor.call.core.signaling.CallSignalHandler

/**
 * Полноэкранный UI входящего звонка.
 *
 * Intent для принятого звонка и для входа в групповой звонок строит host,
 * сам экран не знает, какая Activity их обрабатывает.
 */
class IncomingCallActivity : ComponentActivity() {

    /** Host-интеграция текущего приложения: логгер, сигналинг, id уведомлений и intent-ы запуска. */
    private val host: CallUiHost
        get() = CallUiRuntime.requireHost()

    /** Единая библиотечная diagnostics-обёртка для lifecycle, сигнального слушателя и действий пользователя. */
    private val log: CallCoreLogger
        get() = host.logger

    /**
     * Слушатель сигналинга, закрывающий экран при `call_hangup`/`call_reject`/`call_missed`
     * от звонящего, и слушатель, который был установлен до него.
     */
    private var callSignalHandler: CallSignalHandler? = null
    private var activitySignalListener: ((CallSignal) -> Unit)? = null
    private var previousSignalListener: ((CallSignal) -> Unit)? = null

    /** Wake lock, зажигающий экран на время входящего звонка (если host этого требует). */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /** Включаем legacy-совместимые флаги.
         * `setShowWhenLocked`/`setTurnScreenOn` — современный путь; window flags нужны для старых OEM/ROM.
         * KEEP_SCREEN_ON пока звонок реально на экране — иначе телефон может погаснуть посреди ringing-а. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        /** Короткий wake lock, который будит устройство и держит экран включённым на время звонка. */
        if (host.acquireWakeLockWhileRinging) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP
                    or PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                WAKE_LOCK_TAG
            )
            wakeLock?.acquire(CALL_TIMEOUT_MS)
        }

        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        val callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: ""
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
            ?: getString(R.string.call_fallback_caller)
        val callType = intent.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
        val roomId = intent.getStringExtra(EXTRA_CALL_ROOM_ID) ?: ""
        val isGroupCall = intent.getBooleanExtra(EXTRA_IS_GROUP_CALL, false)
        val groupRoomTitle = intent.getStringExtra(EXTRA_GROUP_ROOM_TITLE)
            ?: getString(R.string.call_fallback_group)

        /** Пустой call_id делает accept/decline бессмысленными — сразу закрываем UI.*/
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val isLocked = keyguardManager.isKeyguardLocked
        log.iNow(
            TAG,
            "event=incoming_call_ui_created call_id=$callId locked=$isLocked caller=$callerName type=$callType group=$isGroupCall"
        )

        if (callId.isEmpty()) {
            log.e(TAG, "event=incoming_call_ui_failed reason=no_call_id")
            finish()
            return
        }

        /** Decline pressed from notification action → auto-reject without showing UI. */
        if (intent.action == ACTION_DECLINE_FROM_NOTIFICATION) {
            log.iNow(
                TAG,
                "event=incoming_call_ui_declined_from_notification call_id=$callId source=on_create group=$isGroupCall"
            )
            if (isGroupCall) {
                declineGroupCall(callId)
            } else {
                declineCall()
            }
            return
        }

        /** Экран регистрируется как живой для этого call_id. Для личного звонка
         * дополнительно слушаем сигналинг: если звонящий отозвал звонок до
         * accept/decline, экран закрывается сам. */
        liveScreen = WeakReference(this)
        liveScreenCallId = callId
        if (!isGroupCall) observeCallTermination(callId)

        /** Авто-принятие без показа UI.*/
        val autoAccept = intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false)
        if (autoAccept) {
            log.iNow("IncomingCall", "event=incoming_call_ui_auto_accepting call_id=$callId")
            if (isGroupCall) {
                acceptGroupCall(callId, roomId, groupRoomTitle, callType)
            } else {
                acceptCall(callId, callerId, callerName, callType, roomId)
            }
            return
        }

        /** Начальное состояние индикатора `pending` из intent.*/
        val startPending = intent.getBooleanExtra(EXTRA_CALL_PENDING, false)

        setContent {
            val pendingState = remember { mutableStateOf(startPending) }

            /** Для личного звонка без флага `pending` спрашиваем у host, ждёт ли комната
             * первого контакта, и при положительном ответе включаем индикатор.
             */
            if (!isGroupCall && !startPending && roomId.isNotEmpty()) {
                LaunchedEffect(roomId) {
                    if (host.isFirstContactPending(roomId)) pendingState.value = true
                }
            }

            IncomingCallContent(
                title = if (isGroupCall) groupRoomTitle else callerName,
                callType = callType,
                showWeakNetwork = pendingState.value,
                avatarColor = Color(host.incomingAvatarColor),
                isGroupCall = isGroupCall,
                subtitle = if (isGroupCall) callerName else "",
                onAccept = {
                    log.iNow("IncomingCall", "event=incoming_call_ui_accepted_by_user call_id=$callId group=$isGroupCall")
                    if (isGroupCall) {
                        acceptGroupCall(callId, roomId, groupRoomTitle, callType)
                    } else {
                        acceptCall(callId, callerId, callerName, callType, roomId)
                    }
                },
                onDecline = {
                    log.iNow("IncomingCall", "event=incoming_call_ui_declined_by_user call_id=$callId group=$isGroupCall")
                    if (isGroupCall) {
                        declineGroupCall(callId)
                    } else {
                        declineCall()
                    }
                },
                onRingTimeout = {
                    log.iNow("IncomingCall", "event=incoming_call_ui_ring_timeout call_id=$callId group=$isGroupCall")
                    if (isGroupCall) {
                        declineGroupCall(callId)
                    } else {
                        dismissAfterRingTimeout()
                    }
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        /** Notification decline action lands via onNewIntent when activity is already running. */
        if (intent.action == ACTION_DECLINE_FROM_NOTIFICATION) {
            val callId = this.intent.getStringExtra(EXTRA_CALL_ID) ?: ""
            val isGroup = this.intent.getBooleanExtra(EXTRA_IS_GROUP_CALL, false)
                    || intent.getBooleanExtra(EXTRA_IS_GROUP_CALL, false)
            log.iNow("IncomingCall", "event=incoming_call_ui_declined_from_notification call_id=$callId group=$isGroup")
            if (isGroup) declineGroupCall(callId) else declineCall()
            return
        }
        val autoAccept = intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false)
        if (autoAccept) {
            val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
            if (callId.isEmpty()) {
                log.e("IncomingCall", "event=incoming_call_ui_auto_accept_failed reason=no_call_id")
                return
            }
            val callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: ""
            val callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
                ?: getString(R.string.call_fallback_caller)
            val callType = intent.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
            val roomId = intent.getStringExtra(EXTRA_CALL_ROOM_ID) ?: ""
            log.iNow("IncomingCall", "event=incoming_call_ui_auto_accepting call_id=$callId source=new_intent")
            if (intent.getBooleanExtra(EXTRA_IS_GROUP_CALL, false)) {
                val groupRoomTitle = intent.getStringExtra(EXTRA_GROUP_ROOM_TITLE)
                    ?: getString(R.string.call_fallback_group)
                acceptGroupCall(callId, roomId, groupRoomTitle, callType)
            } else {
                acceptCall(callId, callerId, callerName, callType, roomId)
            }
        }
    }

    override fun onDestroy() {
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        log.i("IncomingCall", "event=incoming_call_ui_destroyed call_id=$callId")
        if (liveScreen?.get() === this) {
            liveScreen = null
            liveScreenCallId = null
        }
        restoreSignalListener()
        wakeLock?.let { lock ->
            if (lock.isHeld) lock.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    /**
     * Вешает свой слушатель на тот же [CallSignalHandler], что и runtime, и закрывает
     * экран, если звонок отозван/отклонён до ответа пользователя. Предыдущий слушатель
     * сохраняется и пропускается через себя — runtime по-прежнему видит все сигналы.
     */
    private fun observeCallTermination(callId: String) {
        val handler = host.signalHandler()
        val previous = handler.onSignalReceived
        previousSignalListener = previous
        val listener: (CallSignal) -> Unit = { signal ->
            previous?.invoke(signal)
            if (signal.callId == callId &&
                (signal.type == "call_hangup" || signal.type == "call_reject" || signal.type == "call_missed")
            ) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        log.iNow(
                            TAG,
                            "event=incoming_call_remote_finished call_id=$callId signal_type=${signal.type} reason=${signal.reason.ifEmpty { "none" }}"
                        )
                        IncomingCallRingService.stop(this)
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancel(host.incomingCallNotificationId)
                        finish()
                    }
                }
            }
        }
        activitySignalListener = listener
        callSignalHandler = handler
        handler.onSignalReceived = listener
        handler.connect()
        log.i(TAG, "event=incoming_call_signal_watch_started call_id=$callId")
    }

    private fun restoreSignalListener() {
        val handler = callSignalHandler ?: return
        val installed = activitySignalListener
        if (installed != null && handler.onSignalReceived === installed) {
            handler.onSignalReceived = previousSignalListener
        }
        activitySignalListener = null
        previousSignalListener = null
        callSignalHandler = null
    }

    /**
     * Останавливает ringing и запускает intent принятого звонка, построенный host-ом.
     * Пока keyguard активен, сначала запрашиваем системное снятие блокировки;
     * запуск происходит при любом исходе этого запроса.
     */
    private fun acceptCall(
        callId: String,
        callerId: String,
        callerName: String,
        callType: String,
        roomId: String,
    ) {
        log.iNow("IncomingCall", "event=incoming_call_accept call_id=$callId")
        IncomingCallRingService.stop(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(host.incomingCallNotificationId)
        val launchMain = {
            log.iNow(
                TAG,
                "event=incoming_call_main_launch call_id=$callId room_id=$roomId call_type=$callType"
            )
            startActivity(
                host.buildAcceptedCallIntent(
                    context = this,
                    payload = CallLaunchPayload(
                        callId = callId,
                        callerId = callerId,
                        callerName = callerName,
                        callType = callType,
                        roomId = roomId,
                    )
                )
            )
            finish()
        }

        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isKeyguardLocked) {
            log.i("IncomingCall", "event=incoming_call_keyguard_dismiss_requested call_id=$callId")
            keyguardManager.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        log.iNow("IncomingCall", "event=incoming_call_keyguard_dismiss_succeeded call_id=$callId")
                        launchMain()
                    }

                    override fun onDismissCancelled() {
                        log.w("IncomingCall", "event=incoming_call_keyguard_dismiss_cancelled call_id=$callId")
                        launchMain()
                    }

                    override fun onDismissError() {
                        log.e("IncomingCall", "event=incoming_call_keyguard_dismiss_error call_id=$callId")
                        launchMain()
                    }
                }
            )
        } else {
            log.i("IncomingCall", "event=incoming_call_keyguard_not_locked call_id=$callId")
            launchMain()
        }
    }

    private fun acceptGroupCall(
        callId: String,
        roomId: String,
        roomTitle: String,
        callType: String,
    ) {
        log.iNow("IncomingCall", "event=group_incoming_call_accept call_id=$callId room_id=$roomId")
        IncomingCallRingService.stop(this, callId)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(host.incomingGroupCallNotificationId)

        val joinIntent = host.buildJoinGroupCallIntent(
            context = this,
            payload = GroupCallLaunchPayload(
                callId = callId,
                roomId = roomId,
                roomTitle = roomTitle,
                callType = callType,
            )
        )
        if (joinIntent == null) {
            log.e("IncomingCall", "event=group_incoming_call_accept_failed reason=host_unsupported call_id=$callId")
            finish()
            return
        }

        val launchJoin = {
            log.iNow("IncomingCall", "event=group_incoming_call_join_launch call_id=$callId room_id=$roomId")
            startActivity(joinIntent)
            finish()
        }

        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isKeyguardLocked) {
            keyguardManager.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() = launchJoin()
                    override fun onDismissCancelled() = launchJoin()
                    override fun onDismissError() = launchJoin()
                }
            )
        } else {
            launchJoin()
        }
    }

    private fun declineGroupCall(callId: String) {
        log.iNow("IncomingCall", "event=group_incoming_call_decline call_id=$callId")
        IncomingCallRingService.stop(this, callId)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(host.incomingGroupCallNotificationId)
        finish()
    }

    /**
     * По таймауту ring-а останавливает [IncomingCallRingService], убирает
     * уведомление о входящем звонке и закрывает activity.
     */
    private fun dismissAfterRingTimeout() {
        IncomingCallRingService.stop(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(host.incomingCallNotificationId)
        finish()
    }

    /**
     * Отклоняет звонок, подтягивает сигналинг через host-фабрику только на момент decline,
     * отправляет `call_reject` звонящему и закрывает экран.
     */
    private fun declineCall() {
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        log.iNow("IncomingCall", "event=incoming_call_decline call_id=$callId")

        IncomingCallRingService.stop(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(host.incomingCallNotificationId)

        if (callId.isNotEmpty()) {
            val sh = host.signalHandler()
            sh.setOnConnected {
                sh.sendSignal(
                    type = "call_reject",
                    callId = callId,
                    reason = "rejected",
                )
                sh.setOnConnected(null)
                sh.disconnect()
            }
            sh.connect()
        }

        finish()
    }

    companion object {
        private const val TAG = "IncomingCall"
        private const val WAKE_LOCK_TAG = "selnenor_call_ui:incoming_call"
        const val CALL_TIMEOUT_MS = 30_000L

        const val EXTRA_CALL_ID = "extra_call_id"
        const val EXTRA_CALLER_ID = "extra_caller_id"
        const val EXTRA_CALLER_NAME = "extra_caller_name"
        const val EXTRA_CALL_TYPE = "extra_call_type"
        const val EXTRA_CALL_ROOM_ID = "extra_call_room_id"
        const val EXTRA_AUTO_ACCEPT = "auto_accept"
        /** Показывать ли экран сразу с индикатором `pending`.*/
        const val EXTRA_CALL_PENDING = "extra_call_pending"
        const val EXTRA_IS_GROUP_CALL = "extra_is_group_call"
        const val EXTRA_GROUP_ROOM_TITLE = "extra_group_room_title"

        /** Decline pressed from the incoming-call notification. */
        const val ACTION_DECLINE_FROM_NOTIFICATION = "ru.selnenor.call.ui.ACTION_DECLINE_CALL"

        /** Текущий живой экран входящего звонка и его `call_id`. */
        @Volatile private var liveScreen: WeakReference<IncomingCallActivity>? = null
        @Volatile private var liveScreenCallId: String? = null

        /** Есть ли сейчас живой экран входящего звонка. */
        fun hasLiveScreen(): Boolean = liveScreen?.get() != null

        /**
         * Звонящий отозвал звонок — закрывает экран, не дожидаясь сигнала `call_hangup`.
         * Только если на экране действительно этот же `call_id`.
         */
        fun requestRemoteCancel(callId: String) {
            val screen = liveScreen?.get() ?: return
            if (liveScreenCallId != callId) return
            screen.runOnUiThread {
                if (!screen.isFinishing && !screen.isDestroyed) {
                    screen.log.iNow(
                        "IncomingCall",
                        "event=incoming_call_remote_cancel_push call_id=$callId",
                    )
                    screen.finish()
                }
            }
        }
    }
}
