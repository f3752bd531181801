/*
 * Runs the push paths against the test server, reading results from its store, from Robolectric's
 * notification manager shadow and from log tags. The a_ test picks the direct connection through
 * the settings screens. relayService takes the start intent the app handed to Android, builds the
 * service from it with Robolectric, and waits for the engine's connected log line before
 * returning. Notifications are found by their title, text or messaging-style texts, and their
 * actions by the action prefix saved in each PendingIntent.
 */
package ru.selnenor

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.api.FamilyApi
import ru.selnenor.data.api.GenerateCodeRequest
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.push.core.notification.PushMessageActionReceiver
import ru.selnenor.push.core.websocket.WebSocketPushForegroundService
import ru.selnenor.ui.navigation.Screen

/**
 * Push jobs from the start, over the direct connection (the WebSocket relay of the backend
 * stand-in): registering the chosen transport, the relay service turning a message into a
 * notification, reply and mark-read from that notification, and the system pushes that
 * notify. The service is built as Android builds it when the program asks to start it. The
 * first test chooses the transport after the class's fresh sign-in; the later ones find it chosen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PushJobsFromStartTest : AppFromStart() {
    /**
     * A getter, so each use wraps the current activity's NotificationManager in its shadow.
     */
    private val notifications get() = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))

    /**
     * The endpoint the app stored for the WebSocket transport, or null until one is stored.
     */
    private fun storedTopic() = runBlocking { compose.activity.tokenManager.getWebSocketPushConfigSync()?.endpoint }

    /**
     * Reads the server store under its lock and keeps only this user's websocket subscriptions. It
     * returns their endpoints so they can be compared with the stored one.
     */
    private fun registeredTopics() = synchronized(server.context.store.lock) {
        server.context.store.pushSubs.values.filter { it.userId == myUserId() && it.transport == "websocket" }.map { it.endpoint }
    }

    private fun chooseDirectConnection() {
        // onLast is used because the title text can match more than one node. Scrolling brings the
        // transport row into view before the click.
        compose.onAllNodesWithText(text(Screen.Settings.titleRes)).onLast().performClick()
        waitFor(text(R.string.notif_settings_transport_title))
        compose.onAllNodesWithText(text(R.string.notif_settings_transport_title)).onLast().performScrollTo().performClick()
        waitFor(text(R.string.push_transport_websocket_title))
        compose.onNodeWithText(text(R.string.push_transport_websocket_title)).performClick()
        compose.onNodeWithText(text(R.string.push_setup_continue)).performClick()
    }

    /** Starts the relay service the program asked for and waits until it listens on the relay. */
    private fun relayService() = Robolectric.buildService(WebSocketPushForegroundService::class.java, requestedStart())
        .create().startCommand(0, 1)
        .also { eventually { ShadowLog.getLogsForTag("WsPush").any { "ws_push_engine_connected" in it.msg } } }

    private fun requestedStart(): Intent {
        // Polls the started-services queue until a start for the relay service appears. Each
        // nextStartedService call removes an entry, so starts of other services are dropped along
        // the way. The ?: keeps the first match once it is found.
        var start: Intent? = null
        eventually {
            start = start ?: shadowOf(compose.activity.application).nextStartedService
                ?.takeIf { it.component?.className == WebSocketPushForegroundService::class.java.name }
            start != null
        }
        return start!!
    }

    /**
     * Title and text from the extras, plus each MessagingStyle message, so a text shown only in
     * the conversation style still matches.
     */
    private fun Notification.texts(): List<String> =
        listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).map { it.toString() } +
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)?.messages.orEmpty().map { it.text.toString() }

    /**
     * An entry must equal the text exactly, not merely contain it; the first such posted
     * notification is returned.
     */
    private fun notificationWith(text: String): Notification? = notifications.allNotifications.firstOrNull { text in it.texts() }

    /**
     * Matches on a prefix of the saved intent's action, so an action with a suffix after the
     * constant still matches. first throws if no action fits.
     */
    private fun action(notification: Notification, action: String) =
        notification.actions.first { shadowOf(it.actionIntent).savedIntent.action.orEmpty().startsWith(action) }

    @Test
    fun a_theChosenTransportRegistersItsTopicAndKeepsItOnRefresh() {
        signedIn()
        chooseDirectConnection()
        eventually { storedTopic() != null }
        val topic = storedTopic()!!
        // After the first choice, the stored endpoint must be the only websocket registration this
        // user has on the server.
        assertEquals(listOf(topic), registeredTopics())

        // Choosing the transport again must log one more successful registration, yet keep the
        // same endpoint and still leave one subscription.
        fun registrations() = ShadowLog.getLogsForTag("WsPushParent").count { "push_registration_succeeded" in it.msg }
        val before = registrations()
        chooseDirectConnection()
        eventually { registrations() == before + 1 }
        assertEquals(topic, storedTopic())
        assertEquals(listOf(topic), registeredTopics())
    }

    @Test
    fun b_theRelayServiceTurnsAMessageIntoANotification() {
        signedIn()
        // The built service is destroyed at the end of each test that starts it.
        val service = relayService()
        val vera = otherUser("vera@example.org").chat
        runBlocking {
            val room = vera.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            vera.sendMessage(room.id, SendMessageRequest(content = "Ужинать будешь?", clientId = "v1"))
        }
        eventually { notificationWith("Ужинать будешь?") != null }
        service.destroy()
    }

    @Test
    fun c_aNotificationMarksTheChatReadAndSendsAReply() {
        signedIn()
        val service = relayService()
        val gleb = otherUser("gleb@example.org").chat
        val vera = otherUser("vera@example.org").chat
        val anna = otherUser("anna@example.org").chat
        val (glebRoom, veraRoom) = runBlocking {
            listOf(gleb, vera).map { it.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!.id }
        }
        // Reads the unread count through a separate session of the account that received the
        // message, looking the room up by its id.
        fun unread() = runBlocking { anna.getRooms().body()!!.rooms.first { it.id == glebRoom }.unreadCount }

        runBlocking { gleb.sendMessage(glebRoom, SendMessageRequest(content = "Купи хлеб", clientId = "g1")) }
        eventually { notificationWith("Купи хлеб") != null }
        // One message gives an unread count of 1. Firing the mark-read PendingIntent must bring it
        // to 0 and take the notification down.
        assertEquals(1, unread())
        action(notificationWith("Купи хлеб")!!, PushMessageActionReceiver.ACTION_MARK_READ).actionIntent.send()
        eventually { unread() == 0 && notificationWith("Купи хлеб") == null }

        // Another chat: the read mark's echo from sync takes down the notifications of its own chat.
        runBlocking { vera.sendMessage(veraRoom, SendMessageRequest(content = "И молоко", clientId = "v2")) }
        eventually { notificationWith("И молоко") != null }
        val reply = action(notificationWith("И молоко")!!, PushMessageActionReceiver.ACTION_REPLY)
        // addResultsToIntent stores the reply text under KEY_REPLY_TEXT in the form RemoteInput
        // reads back. Sending the PendingIntent with this fill-in intent merges it into the
        // broadcast.
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence(PushMessageActionReceiver.KEY_REPLY_TEXT, "Куплю") })
        reply.actionIntent.send(compose.activity, 0, answer)
        eventually { runBlocking { vera.getMessages(veraRoom).body()!!.messages.orEmpty().any { it.content == "Куплю" } } }
        service.destroy()
    }

    @Test
    fun d_contactRequestsToMeAndToMyChildNotify() {
        signedIn()
        val service = relayService()
        val gleb = otherUser("gleb@example.org").api(ContactApi::class.java)
        val code = runBlocking {
            otherUser("anna@example.org").api(FamilyApi::class.java).generateLinkingCode(GenerateCodeRequest("")).body()!!.code
        }
        // linkChild uses the generated code and returns the child's id, which is the target of the
        // second contact request.
        val child = linkChild(code, "Миша")

        runBlocking {
            gleb.createContactRequest(CreateContactRequestRequest(myUserId()))
            gleb.createContactRequest(CreateContactRequestRequest(child))
        }
        // Both notifications must be present: one for the request sent to the user and one for the
        // request to the child that waits for approval.
        eventually { notificationWith("Запрос в контакты") != null && notificationWith("Запрос в контакты ждёт одобрения") != null }
        service.destroy()
    }
}
