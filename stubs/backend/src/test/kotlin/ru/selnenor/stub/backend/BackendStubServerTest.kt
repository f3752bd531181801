/*
 * Backend stand-in (stubs/backend), not the product's server: tests driving it over HTTP and sockets.
 */
package ru.selnenor.stub.backend

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.selnenor.stub.backend.StubTestClient.Companion.next

/**
 * The main paths: sign-in by mailed code and refresh, a message one user sends reaching the
 * other through history, the chat socket, `sync/difference` and the push relay, media with Range,
 * and a 1:1 call's signalling.
 */
class BackendStubServerTest {
    private lateinit var server: BackendStubServer

    @Before
    fun setUp() {
        StubLog.verbose = false
        server = BackendStubServer(StubSettings(port = 0, stunUrl = "stun:127.0.0.1:3999")).start()
    }

    @After
    fun tearDown() = server.stop()

    private fun pair(): Triple<StubTestClient, StubTestClient, String> {
        val anna = StubTestClient(server, "dev-anna").signIn("anna@example.org")
        val boris = StubTestClient(server, "dev-boris").signIn("boris@example.org")
        assertEquals(200, boris.post("auth/onboarding-complete", mapOf("display_name" to "Boris", "username" to "boris_b")).code)
        val found = anna.get("users/by-username/boris_b").json
        val room = anna.post("chat/rooms/private", mapOf("target_user_id" to found.str("user_id"))).json.str("id")!!
        return Triple(anna, boris, room)
    }

    @Test
    fun signInByMailedCodeAndRefresh() {
        val c = StubTestClient(server, "dev-1")
        assertEquals(401, c.get("auth/me").code)
        c.post("auth/send-code", mapOf("email" to "kate@example.org"))
        assertEquals(400, c.post("auth/verify-code", mapOf("email" to "kate@example.org", "code" to "x")).code)
        c.signIn("kate@example.org")
        val me = c.get("auth/me")
        assertEquals(200, me.code)
        assertEquals("kate@example.org", me.json.str("email"))
        val oldRefresh = c.refreshToken
        val r = c.post("auth/refresh", mapOf("refresh_token" to oldRefresh))
        assertEquals(200, r.code)
        c.token = r.json.str("access_token")
        assertEquals(200, c.get("auth/me").code)
        assertEquals(401, c.post("auth/refresh", mapOf("refresh_token" to oldRefresh)).code)
        assertEquals("stun:127.0.0.1:3999", c.get("call/ice-servers").json.getAsJsonArray("ice_servers")[0].asJsonObject.getAsJsonArray("urls")[0].asString)
    }

    @Test
    fun messageReachesTheOtherUserEverywhere() {
        val (anna, boris, room) = pair()
        assertEquals(200, boris.post("push/register", mapOf("device_id" to "dev-boris", "app_variant" to "parent", "transport" to "websocket", "endpoint" to "upborisborisborisborisboris1")).code)
        val (socket, frames) = boris.socket("chat/ws?device_id=dev-boris")
        val (relay, pushes) = boris.socket("upborisborisborisborisboris1/ws")

        val sent = anna.post("chat/rooms/$room/messages", mapOf("content" to "Привет, Борис", "client_id" to "c1"))
        assertEquals(200, sent.code)
        val id = sent.json.str("id")
        assertEquals(id, anna.post("chat/rooms/$room/messages", mapOf("content" to "Привет, Борис", "client_id" to "c1")).json.str("id"))

        val frame = frames.next("message")
        assertEquals("Привет, Борис", frame.getAsJsonObject("payload").str("content"))
        assertTrue(frame.long("seq")!! > 0)

        val history = boris.get("chat/rooms/$room/messages?limit=30").json.getAsJsonArray("messages")
        assertEquals(1, history.size())
        assertEquals(id, history[0].asJsonObject.str("id"))
        assertEquals(1, boris.get("chat/rooms").json.getAsJsonArray("rooms")[0].asJsonObject.int("unread_count"))

        val diff = boris.post("sync/difference", mapOf("device_id" to "dev-boris", "last_seq" to 0, "limit" to 500)).json
        assertEquals("ok", diff.str("state"))
        val event = diff.getAsJsonArray("events").map { it.asJsonObject }.first { it.str("event_type") == "message" }
        assertEquals(id, event.getAsJsonObject("payload").str("id"))
        val after = boris.post("sync/difference", mapOf("device_id" to "dev-boris", "last_seq" to diff.long("new_seq"))).json
        assertEquals(0, after.getAsJsonArray("events").size())

        val push = pushes.next("message", field = "event")
        val payload = JsonKit.parse(push.str("message")!!)!!.asJsonObject
        assertEquals(id, payload.getAsJsonObject("extras").getAsJsonObject("selnenor_chat").str("message_id"))

        boris.post("chat/rooms/$room/read")
        assertEquals(0, boris.get("chat/rooms").json.getAsJsonArray("rooms")[0].asJsonObject.int("unread_count"))
        socket.close(1000, null)
        relay.close(1000, null)
    }

    @Test
    fun mediaIsServedWithRanges() {
        val (anna, boris, room) = pair()
        val bytes = ByteArray(1000) { (it % 251).toByte() }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("client_id", "m1")
            .addFormDataPart("file", "data.bin", bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        val msg = anna.call("POST", "chat/rooms/$room/attachments", raw = body).json
        assertEquals("file", msg.str("media_type"))
        val url = msg.str("media_url")!!
        val whole = boris.get(url)
        assertArrayEquals(bytes, whole.bytes)
        val part = boris.call("GET", url, headers = mapOf("Range" to "bytes=100-199"))
        assertEquals(206, part.code)
        assertArrayEquals(bytes.copyOfRange(100, 200), part.bytes)
        assertEquals(416, boris.call("GET", url, headers = mapOf("Range" to "bytes=5000-")).code)
    }

    @Test
    fun perChatSocketGetsTypingEditsAndReads() {
        val (anna, boris, room) = pair()
        val (aWs, aFrames) = anna.socket("chat/rooms/$room/ws")
        val (bWs, bFrames) = boris.socket("chat/ws?room_id=$room")
        bWs.send(JsonKit.toText(JsonKit.obj("type" to "typing", "payload" to JsonKit.obj("room_id" to room))))
        assertEquals(true, aFrames.next("typing").getAsJsonObject("payload").bool("is_typing"))
        val id = anna.post("chat/rooms/$room/messages", mapOf("content" to "one")).json.str("id")
        bFrames.next("message")
        assertEquals(200, anna.call("PATCH", "chat/rooms/$room/messages/$id", mapOf("content" to "two")).code)
        assertEquals("two", bFrames.next("message_edited").getAsJsonObject("payload").str("content"))
        boris.post("chat/rooms/$room/read")
        val status = aFrames.next("message_status").getAsJsonObject("payload")
        assertTrue(status.str("status") == "read" || aFrames.next("message_status").getAsJsonObject("payload").str("status") == "read")
        aWs.close(1000, null)
        bWs.close(1000, null)
    }

    @Test
    fun callSignalsAreRelayed() {
        val (anna, boris, room) = pair()
        val (aWs, aFrames) = anna.socket("chat/ws?presence=off")
        val (bWs, bFrames) = boris.socket("chat/ws?presence=off")
        val borisId = boris.get("auth/me").json.str("user_id")
        aWs.send(JsonKit.toText(JsonKit.obj("type" to "call_initiate", "payload" to JsonKit.obj("call_id" to "", "callee_id" to borisId, "call_type" to "audio", "room_id" to room))))
        val callId = aFrames.next("call_ringing").getAsJsonObject("payload").str("call_id")!!
        assertEquals(callId, bFrames.next("call_initiate").getAsJsonObject("payload").str("call_id"))
        bWs.send(JsonKit.toText(JsonKit.obj("type" to "call_accept", "payload" to JsonKit.obj("call_id" to callId))))
        aFrames.next("call_accept")
        aWs.send(JsonKit.toText(JsonKit.obj("type" to "call_offer", "payload" to JsonKit.obj("call_id" to callId, "sdp" to "{\"type\":\"offer\",\"sdp\":\"v=0\"}"))))
        assertEquals("{\"type\":\"offer\",\"sdp\":\"v=0\"}", bFrames.next("call_offer").getAsJsonObject("payload").str("sdp"))
        bWs.send(JsonKit.toText(JsonKit.obj("type" to "call_hangup", "payload" to JsonKit.obj("call_id" to callId, "reason" to "hangup"))))
        aFrames.next("call_hangup")
        val history = anna.get("call/history").json.getAsJsonArray("calls")
        assertEquals("answered", history[0].asJsonObject.str("state"))
        aWs.close(1000, null)
        bWs.close(1000, null)
    }
}
