/*
 * Receives Firebase Cloud Messaging callbacks for the parent app and routes them into the shared
 * push pipeline. Each callback looks up singleton dependencies through a Hilt entry point on the
 * application context, not through field injection. onCreate initializes the Google push runtime
 * first. A new token triggers background re-registration and then a retry-worker reconcile. A
 * delivered message logs power and timing diagnostics, records the delivery, then passes a JSON
 * payload to ParentPushPayloadHandler tagged as GOOGLE. A notice that messages were deleted asks
 * for a chat sync.
 */
package ru.selnenor.service

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.device.AutostartAdvisor
import ru.selnenor.data.push.ParentGooglePushCoordinator
import ru.selnenor.data.push.ParentPushContract
import ru.selnenor.data.push.ParentPushDispatcher
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport

/**
 * Google (FCM) push delivery for parent app.
 * No WebSocket flows are used here.
 */
class ParentFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Exposes singleton-scoped objects to this service, resolved on demand with
     * EntryPointAccessors.fromApplication.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface FcmEntryPoint {
        fun tokenManager(): TokenManager
        fun authApi(): AuthApi
        fun logCollector(): LogCollector
    }

    companion object {
        private const val TAG = "ParentFcmService"
    }

    override fun onCreate() {
        super.onCreate()
        // Runs in onCreate, so the coordinator runtime is set up before this service instance
        // handles any callback.
        val ep = EntryPointAccessors.fromApplication(applicationContext, FcmEntryPoint::class.java)
        ParentGooglePushCoordinator.ensureRuntimeInitialized(applicationContext, ep.logCollector())
    }

    override fun onNewToken(token: String) {
        val ep = EntryPointAccessors.fromApplication(applicationContext, FcmEntryPoint::class.java)
        ep.logCollector().iNow(TAG, "event=google_fcm_token_received token_length=${token.length}")
        // Registration runs on an IO coroutine that is not bound to the service lifetime, so
        // nothing cancels it when the service stops.
        CoroutineScope(Dispatchers.IO).launch {
            // If no push transport has been chosen yet, the token is only logged and not
            // registered.
            if (!ParentPushDispatcher.isTransportChosen(applicationContext)) return@launch
            // tokenOverride hands the fresh token to the coordinator, and the Boolean it returns
            // tells the dispatcher whether the Google retry worker should be scheduled or cleared.
            val enabled = ParentGooglePushCoordinator.ensureRegistered(
                context = applicationContext,
                tokenManager = ep.tokenManager(),
                authApi = ep.authApi(),
                log = ep.logCollector(),
                tokenOverride = token
            )
            ParentPushDispatcher.reconcileGoogleRetryWorker(applicationContext, enabled, ep.logCollector())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val ep = EntryPointAccessors.fromApplication(applicationContext, FcmEntryPoint::class.java)
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val dozeMode = pm.isDeviceIdleMode
        val ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(applicationContext.packageName)
        val interactive = pm.isInteractive
        // Reading these fields is wrapped in runCatching, and -1 marks a value that could not be
        // read in the log line.
        val priority = runCatching { message.priority }.getOrDefault(-1)
        val originalPriority = runCatching { message.originalPriority }.getOrDefault(-1)
        // Latency is wall-clock now minus the server send time; for example, sent at 1,000,000 and
        // received at 1,000,350 gives 350 ms.
        val sentLatencyMs = runCatching { System.currentTimeMillis() - message.sentTime }.getOrDefault(-1L)
        ep.logCollector().iNow(
            TAG,
            "event=google_fcm_message_received " +
                "priority=$priority " +
                "original_priority=$originalPriority " +
                "sent_latency_ms=$sentLatencyMs " +
                "doze_mode=$dozeMode " +
                "battery_opt_exempt=$ignoringBatteryOptimizations " +
                "interactive=$interactive " +
                "sdk=${Build.VERSION.SDK_INT} " +
                "brand=${(Build.BRAND ?: "").lowercase()}"
        )
        AutostartAdvisor.notePushDelivered(applicationContext, ep.logCollector())
        // A non-blank data "payload" wins; a missing or blank one falls back to a JSON object
        // built from the notification block.
        val payload = message.data["payload"]
            ?.takeIf { it.isNotBlank() }
            ?: fallbackPayload(message)

        // The message is dropped with a warning only when there is neither a data payload nor a
        // notification title.
        if (payload.isNullOrBlank()) {
            ep.logCollector().w(TAG, "event=google_fcm_message_ignored reason=missing_payload")
            return
        }

        // activeRoomId is read at delivery time, so the handler sees the room that is open at that
        // moment.
        ParentPushPayloadHandler.handle(
            context = applicationContext,
            jsonText = payload,
            transport = PushTransport.GOOGLE,
            activeRoomId = ParentPushContract.activeRoomId
        )
    }

    override fun onDeletedMessages() {
        val ep = EntryPointAccessors.fromApplication(applicationContext, FcmEntryPoint::class.java)
        ep.logCollector().w(TAG, "event=google_fcm_messages_deleted", "Y")
        // FCM reports that pending messages were discarded, so a chat sync is requested to recover
        // what was lost.
        ParentPushPayloadHandler.requestChatSync(applicationContext, reason = "fcm_deleted_messages")
    }

    /**
     * Собираем payload из notification-блока FCM, если в data нет поля payload
     * и у уведомления есть заголовок.
     */
    private fun fallbackPayload(message: RemoteMessage): String? {
        // With title "Hi" and a null body this yields
        // {"title":"Hi","message":"","priority":5,"extras":{}}; with no title it returns null.
        val title = message.notification?.title ?: return null
        return JSONObject()
            .put("title", title)
            .put("message", message.notification?.body.orEmpty())
            .put("priority", 5)
            .put("extras", JSONObject())
            .toString()
    }
}
