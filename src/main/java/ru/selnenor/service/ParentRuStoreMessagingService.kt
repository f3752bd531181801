/*
 * Receives RuStore Push Kit callbacks for the parent app and routes them into the same pipeline
 * used for the other transport, tagged as RUSTORE. Dependencies come from a Hilt entry point on
 * each callback. onCreate initializes the RuStore push runtime. A new token is registered in the
 * background when a transport has been chosen, and the result then drives the RuStore retry
 * worker. A message is logged by its data keys, recorded as delivered, resolved to a JSON payload
 * and handed to ParentPushPayloadHandler. Deleted-message notices request a chat sync. SDK errors
 * are only logged.
 */
package ru.selnenor.service

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.device.AutostartAdvisor
import ru.selnenor.data.push.ParentPushContract
import ru.selnenor.data.push.ParentPushDispatcher
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.data.push.ParentRuStorePushCoordinator
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport

/**
 * RuStore push delivery for parent app.
 * Handles Push Kit callbacks independently from Firebase/Google Services.
 */
class ParentRuStoreMessagingService : RuStoreMessagingService() {

    /**
     * Gives this service access to singleton-scoped objects, fetched through
     * EntryPointAccessors.fromApplication.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RuStoreEntryPoint {
        fun tokenManager(): TokenManager
        fun authApi(): AuthApi
        fun logCollector(): LogCollector
    }

    companion object {
        private const val TAG = "ParentRuStoreService"
    }

    override fun onCreate() {
        super.onCreate()
        val ep = EntryPointAccessors.fromApplication(applicationContext, RuStoreEntryPoint::class.java)
        ParentRuStorePushCoordinator.ensureRuntimeInitialized(applicationContext, ep.logCollector())
    }

    override fun onNewToken(token: String) {
        val ep = EntryPointAccessors.fromApplication(applicationContext, RuStoreEntryPoint::class.java)
        // Only the token length is logged, never the token itself.
        ep.logCollector().iNow(TAG, "event=rustore_push_token_received token_length=${token.length}", "Y")
        // Registration runs on an unscoped IO coroutine and is skipped until a push transport has
        // been chosen.
        CoroutineScope(Dispatchers.IO).launch {
            if (!ParentPushDispatcher.isTransportChosen(applicationContext)) return@launch
            val enabled = ParentRuStorePushCoordinator.ensureRegistered(
                context = applicationContext,
                tokenManager = ep.tokenManager(),
                authApi = ep.authApi(),
                log = ep.logCollector(),
                tokenOverride = token
            )
            // The Boolean from ensureRegistered tells the dispatcher whether the RuStore retry
            // worker is still needed.
            ParentPushDispatcher.reconcileRuStoreRetryWorker(applicationContext, enabled, ep.logCollector())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val ep = EntryPointAccessors.fromApplication(applicationContext, RuStoreEntryPoint::class.java)
        // Only the data key names are logged, not their values; an empty map logs "data_keys=".
        ep.logCollector().iNow(
            TAG,
            "event=rustore_push_message_received data_keys=${message.data.keys.joinToString(",")}",
            "Y"
        )
        AutostartAdvisor.notePushDelivered(applicationContext, ep.logCollector())
        // A non-blank "payload" data entry is preferred, and fallbackPayload is used only when it
        // is absent or blank.
        val payload = message.data["payload"]
            ?.takeIf { it.isNotBlank() }
            ?: fallbackPayload(message)
        if (payload.isNullOrBlank()) {
            ep.logCollector().w(TAG, "event=rustore_push_message_ignored reason=missing_payload")
            return
        }
        // activeRoomId is read when the message arrives, so the handler can take the currently
        // open room into account.
        ParentPushPayloadHandler.handle(
            context = applicationContext,
            jsonText = payload,
            transport = PushTransport.RUSTORE,
            activeRoomId = ParentPushContract.activeRoomId
        )
    }

    override fun onDeletedMessages() {
        val ep = EntryPointAccessors.fromApplication(applicationContext, RuStoreEntryPoint::class.java)
        ep.logCollector().w(TAG, "event=rustore_push_messages_deleted", "Y")
        // Pending messages were dropped on the RuStore side, so a chat sync is requested to fetch
        // what was missed.
        ParentPushPayloadHandler.requestChatSync(applicationContext, reason = "rustore_deleted_messages")
    }

    /**
     * Each reported exception gets its own warning with its class name and a message cut to 120
     * characters; nothing here retries.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        val ep = EntryPointAccessors.fromApplication(applicationContext, RuStoreEntryPoint::class.java)
        errors.forEach {
            ep.logCollector().w(
                TAG,
                "event=rustore_push_error type=${it.javaClass.simpleName} message=${it.message?.take(120)}",
                "Y"
            )
        }
    }

    private fun fallbackPayload(message: RemoteMessage): String? {
        // Builds the same JSON shape with a fixed priority of 5, with the message set to an empty
        // string when the body is null, and returns null when there is no notification title.
        val title = message.notification?.title ?: return null
        return JSONObject()
            .put("title", title)
            .put("message", message.notification?.body.orEmpty())
            .put("priority", 5)
            .put("extras", JSONObject())
            .toString()
    }
}
