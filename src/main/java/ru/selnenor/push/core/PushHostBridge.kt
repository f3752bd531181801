/*
 * Defines what the push core needs from the host app: receiving bootstrap config, acting on
 * reconnect and chat sync requests, and building intents for message and call notifications.
 * Message and one-to-one incoming call intents must be implemented, while group call, missed call,
 * busy state, ring service and conversation lookup members have defaults that return null or false
 * or do nothing.
 */
package ru.selnenor.push.core

import android.app.Notification
import android.content.Intent

interface PushHostBridge {
    val appVariant: PushAppVariant
    fun onPushBootstrapUpdated(config: PushBootstrapConfig)
    fun dismissIncomingCallUi(callId: String) {}
    fun requestCallReconnect(reason: String)
    fun requestChatSync(reason: String)
    fun isAppInForeground(): Boolean = false

    fun buildMessageNotificationIntent(spec: PushMessageNotificationIntentSpec): Intent
    fun buildIncomingCallContentIntent(spec: PushCallNotificationIntentSpec): Intent
    fun buildIncomingCallAcceptIntent(spec: PushCallNotificationIntentSpec): Intent
    fun buildIncomingCallDeclineIntent(spec: PushCallNotificationIntentSpec): Intent
    /**
     * The default null gives no callback intent, and the group call builders below default the
     * same way.
     */
    fun buildMissedCallCallbackIntent(spec: PushCallNotificationIntentSpec): Intent? = null
    fun buildGroupCallContentIntent(spec: PushGroupCallNotificationIntentSpec): Intent? = null
    fun buildGroupCallJoinIntent(spec: PushGroupCallNotificationIntentSpec): Intent? = null
    fun buildGroupCallDismissIntent(spec: PushGroupCallNotificationIntentSpec): Intent? = null
    /**
     * The default null reports no busy state.
     */
    fun currentCallBusyState(incomingGroupRoomId: String): PushCallBusyState? = null
    /**
     * Returns whether the service started; the default false reports that it did not.
     */
    fun startCallRingForegroundService(
        spec: PushCallNotificationIntentSpec,
        notification: Notification
    ): Boolean = false
    fun startGroupCallRingForegroundService(
        spec: PushGroupCallNotificationIntentSpec,
        notification: Notification
    ): Boolean = false
    fun stopCallRingForegroundService(callId: String) {}
    fun resolveChatConversation(spec: PushChatConversationSpec): PushChatConversationInfo? = null
    fun onMediaReuploadRequested(messageId: String) {}
}
