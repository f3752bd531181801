package ru.selnenor

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.group.GroupCallConnectionState
import ru.selnenor.call.core.model.CallSignal
import ru.selnenor.call.core.signaling.CallSignalAuthProvider
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.call.ui.CallService
import ru.selnenor.call.ui.CallState
import ru.selnenor.call.ui.CallUiRuntime
import ru.selnenor.call.ui.IncomingCallActivity
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.data.api.CallApi
import ru.selnenor.data.api.GroupCallStartRequest
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.call.ui.R as CallR
import ru.selnenor.chat.ui.R as ChatR

/**
 * Calls and push from the start, with the WebRTC stand-in (stubs/webrtc) in place of WebRTC's
 * native media. Another user answers on the call socket through the app's own CallSignalHandler.
 * The first test signs in and calls Boris, whom the call history then calls again; the later
 * tests start on the stored session, whose first start picks the WebSocket push relay. The tests
 * that need pushes come after that start, whose two registrations can leave the relay on a topic
 * that the server no longer uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CallsAndPushFromStartTest : AppFromStart() {
    private val app get() = compose.activity.application

    /** Another user: his API, and his call socket whose signals are kept in [signals]. */
    private inner class Peer(email: String) {
        val user = contact(otherUser(email))
        val signals: MutableList<CallSignal> = Collections.synchronizedList(mutableListOf())
        val socket = CallSignalHandler(
            auth = object : CallSignalAuthProvider {
                override suspend fun accessToken(): String? = user.token
            },
            baseUrlProvider = { server.url() },
            log = RecordingCallLogger(),
        ).also { handler ->
            handler.onSignalReceived = { signals += it }
            assertTrue(runBlocking { handler.ensureConnected() })
        }

        fun awaitSignal(type: String): CallSignal {
            frames { signals.any { it.type == type } }
            return signals.first { it.type == type }
        }
    }

    /** Runs frames and the main looper until [done] holds (call screens animate, so Compose never idles). */
    private fun frames(done: () -> Boolean) = eventually {
        compose.mainClock.advanceTimeByFrame()
        done()
    }

    private fun shown(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()

    private fun sdp(type: String) = """{"type":"$type","sdp":"v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n"}"""

    private fun callState() = CallUiRuntime.sessionControllerOrNull()?.uiState?.value?.callState

    /** Runs the service of class [name] once the app has started it, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedService(name: String): Service {
        val started = { shadowOf(app).allStartedServices.lastOrNull { it.component?.className == name } }
        frames { started() != null }
        return Robolectric.buildService(Class.forName(name) as Class<Service>, started()!!).create().startCommand(0, 1).get()
    }

    private fun notification(id: Int) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    /** Hands [intent] to the open MainActivity (singleTop), under the launch intent that the test's scenario tracks. */
    private fun deliverToMain(intent: Intent) {
        // Robolectric's keyguard takes MainActivity's null dismiss callback only when locked.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(compose.activity.intent).putExtras(intent))
    }

    private fun openChatWith(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
        waitFor(compose.activity.getString(ChatR.string.chat_input_message_hint))
    }

    private fun startRelayService() = runStartedService("ru.selnenor.push.core.websocket.WebSocketPushForegroundService")

    /**
     * Holds the stand-in's LiveKit address, where no media server runs, closing each connection after a
     * pause. LiveKit 2.8.1's SignalClient drops a socket failure that arrives before its newWebSocket
     * call has returned, as a refused local port's can, and its join then never ends.
     */
    private fun closingLiveKitPort(): ServerSocket {
        val address = URI(server.settings.livekitUrl)
        val port = ServerSocket(address.port, 50, InetAddress.getByName(address.host))
        thread(isDaemon = true) {
            while (true) {
                val peer = runCatching { port.accept() }.getOrNull() ?: break
                Thread.sleep(200)
                peer.close()
            }
        }
        return port
    }

    @Test
    fun a_audioCallFromTheChatToolbarRingsConnectsWithTheOngoingNotificationAndHangsUpOnBothSides() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val boris = Peer("boris@example.org")
        runBlocking {
            val room = boris.user.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            boris.user.chat.sendMessage(room.id, SendMessageRequest(content = "Позвони мне", clientId = "c1"))
        }
        openChatWith("Позвони мне")
        val audioCall = compose.activity.getString(ChatR.string.chat_action_audio_call)
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasContentDescription(audioCall)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(audioCall).performClick()

        val ring = boris.awaitSignal("call_initiate")
        assertEquals(myUserId(), ring.callerId)
        boris.socket.sendSignal("call_accept", ring.callId)
        assertTrue(boris.awaitSignal("call_offer").sdp.contains("m=audio"))
        boris.socket.sendSignal("call_answer", ring.callId, sdp = sdp("answer"))
        frames { callState() == CallState.ACTIVE }

        // The ongoing-call notification's hang-up action ends the call on both sides.
        val service = runStartedService(CallService::class.java.name)
        val hangup = notification(6001).actions.single { it.title == compose.activity.getString(CallR.string.call_hang_up) }
        service.onStartCommand(shadowOf(hangup.actionIntent).savedIntent, 0, 2)
        assertEquals("hangup", boris.awaitSignal("call_hangup").reason)
        frames { shown(compose.activity.getString(CallR.string.call_end_hangup)) }
    }

    @Test
    fun b_recentCallsOpenFromContactsAndCallAgainStartsACall() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The history holds the first test's call to Boris (an outgoing one).
        val boris = Peer("boris@example.org")
        compose.onNode(hasText(text(Screen.Contacts.titleRes)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithContentDescription(compose.activity.getString(ChatR.string.chat_contacts_recent_calls)).performClick()
        val outgoing = compose.activity.getString(R.string.calls_outgoing)
        waitFor(outgoing)
        compose.onNodeWithText(outgoing).performClick()
        val ring = boris.awaitSignal("call_initiate")
        assertEquals(myUserId(), ring.callerId)
        boris.socket.sendSignal("call_reject", ring.callId)
        frames { callState() == CallState.ENDED }
    }

    @Test
    fun c_groupCallJoinsFromTheRingsAnswerAndTheBannerAndEndsInTheJoinFailedState() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startRelayService()
        val boris = Peer("boris.g@example.org")
        val room = runBlocking {
            val room = boris.user.chat.createGroupRoom(CreateGroupRoomRequest("Дача", listOf(myUserId()))).body()!!
            boris.user.chat.sendMessage(room.id, SendMessageRequest(content = "Заходите в звонок", clientId = "g1"))
            room
        }
        // Only the ring that the call's push starts counts (the relay replays this device's earlier pushes).
        shadowOf(app).clearStartedServices()
        runBlocking { boris.user.api(CallApi::class.java).startGroupCall(room.id, GroupCallStartRequest("audio")) }
        val failed = compose.activity.getString(CallR.string.call_group_join_failed)
        val joins = { ShadowLog.getLogsForTag("GroupCallVM").count { "group_call_join_start room_id=${room.id} type=audio is_start=false" in it.msg } }
        // The join request as the stand-in took it: when this user last joined the call.
        val me = myUserId()
        val joinedAt = { stubState { groupCalls.getValue(room.id).participants[me] } }
        // LiveKit builds the room, whose connect dials the stand-in's LiveKit address; no media server runs there.
        val liveKit = URI(server.settings.livekitUrl).let { "${it.host}:${it.port}" }
        val connectFailures = { ShadowLog.getLogsForTag("GroupCallController").count { "event=group_call_connect_failed" in it.msg && liveKit in it.msg } }
        val controllerState = { CallUiRuntime.hostOrNull()?.groupCallController()?.connectionState?.value }
        val liveKitPort = closingLiveKitPort()

        // The ring's Answer opens the group-call screen, which joins; the room's connect fails and the controller ends the join.
        runStartedService("ru.selnenor.call.ui.IncomingCallRingService")
        val answer = notification(7201).actions.map { shadowOf(it.actionIntent).savedIntent }
            .single { it.component?.className == MainActivity::class.java.name }
        deliverToMain(answer)
        frames { shown(failed) }
        assertEquals(1, joins())
        val firstJoin = joinedAt()!!
        assertEquals(1, connectFailures())
        assertEquals(GroupCallConnectionState.FAILED, controllerState())

        // The chat's active-call banner joins the running call (call/group/{id}/join, its type).
        frames { !shown(failed) }
        openChatWith("Заходите в звонок")
        // The banner shows once the chat has loaded the room's running call.
        val join = compose.activity.getString(ChatR.string.chat_group_call_join)
        waitFor(join)
        compose.onNodeWithText(join).performClick()
        frames { shown(failed) }
        assertEquals(2, joins())
        assertTrue(joinedAt()!! > firstJoin)
        assertEquals(2, connectFailures())
        assertEquals(GroupCallConnectionState.FAILED, controllerState())
        liveKitPort.close()
    }

    @Test
    fun d_callAnnouncedOnTheChatSocketRingsAndIsAcceptedInTheIncomingCallScreen() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val boris = Peer("boris.i@example.org")
        boris.socket.sendSignal("call_initiate", "", calleeId = myUserId(), callType = "audio")
        val callId = boris.awaitSignal("call_ringing").callId

        // The chat socket's frame rings through the ring service; its full-screen intent opens the incoming-call screen.
        runStartedService("ru.selnenor.call.ui.IncomingCallRingService")
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification(7001).fullScreenIntent).savedIntent).setup().get()
        compose.onNodeWithContentDescription(screen.getString(CallR.string.call_accept)).performClick()
        deliverToMain(shadowOf(screen).nextStartedActivity)

        assertEquals(callId, boris.awaitSignal("call_accept").callId)
        boris.socket.sendSignal("call_offer", callId, sdp = sdp("offer"))
        assertTrue(boris.awaitSignal("call_answer").sdp.contains("m=audio"))
        frames { callState() == CallState.ACTIVE }
        boris.socket.sendSignal("call_hangup", callId)
        frames { callState() == CallState.ENDED }
    }

    @Test
    fun e_messagesInTheOpenChatRaiseNoNotificationAndAreMarkedRead() {
        signedIn()
        startRelayService()
        val boris = Peer("boris.n@example.org")
        val room = runBlocking { boris.user.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!! }
        val first = runBlocking { boris.user.chat.sendMessage(room.id, SendMessageRequest(content = "Ты здесь?", clientId = "n1")).body()!! }
        val pushes = { part: String -> ShadowLog.getLogsForTag("PushPayloadHandler").count { part in it.msg } }
        val posted = { id: String -> ShadowLog.getLogsForTag("PushPayloadHandler").count { "notification_posted" in it.msg && "message_id=$id" in it.msg } }
        frames { posted(first.id) > 0 }
        openChatWith("Ты здесь?")
        frames { ShadowLog.getLogs().any { "event=chat_room_ws_open room_id=${room.id.take(8)}" in it.msg } }

        val received = pushes("event=push_received")
        val sent = runBlocking { boris.user.chat.sendMessage(room.id, SendMessageRequest(content = "Вижу, ты в чате", clientId = "n2")).body()!! }
        frames { pushes("event=push_received") > received }
        frames { runBlocking { boris.user.chat.getMessages(room.id).body()!!.messages!!.single { it.id == sent.id }.status == "read" } }
        assertEquals(0, posted(sent.id))
    }
}
