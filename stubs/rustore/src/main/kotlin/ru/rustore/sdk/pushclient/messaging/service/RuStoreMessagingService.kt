/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

/**
 * Base of the app's RuStore push service. The stand-in has no host app to deliver from, so the
 * callbacks are only reached when something calls them directly; each does nothing by default.
 */
abstract class RuStoreMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onDeletedMessages() = Unit

    open fun onError(errors: List<RuStorePushClientException>) = Unit
}
