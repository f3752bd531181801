/*
 * Runs two CallSignalHandlers against a BackendStubServer, each signed in as a different user
 * through the email code flow. signIn asks for a code, reads it back from the server's _stub/codes
 * endpoint and trades it for an access token, which that handler's auth provider then returns. The
 * test walks one call through initiate, accept and offer, checking that each signal crosses from
 * one user's socket to the other's within 10 s.
 */
package ru.selnenor.call.core.signaling

import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.model.CallSignalTypes
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.VerifyCodeRequest
import ru.selnenor.stub.backend.BackendStubServer
import ru.selnenor.stub.backend.StubSettings

/** Two CallSignalHandlers on the backend stand-in's call socket: a call is offered, accepted and negotiated. */
@RunWith(RobolectricTestRunner::class)
class CallSignalingStandInTest {
    /**
     * Port 0 asks for any free port; the test reads the address back through server.url().
     */
    private val server = BackendStubServer(StubSettings(port = 0)).start()
    private val auth = Retrofit.Builder()
        .baseUrl(server.url())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AuthApi::class.java)

    /**
     * Each test instance starts its own server, so each one is stopped after its test.
     */
    @After
    fun stopServer() = server.stop()

    private suspend fun signIn(email: String): String {
        auth.sendCode(SendCodeRequest(email))
        // The code is fetched over HTTP from the server instead of from a mailbox. It sits under
        // "code" in the JSON body.
        val mail = OkHttpClient().newCall(Request.Builder().url(server.url("_stub/codes?email=$email")).build()).execute()
        val code = JsonParser.parseString(mail.body!!.string()).asJsonObject["code"].asString
        return auth.verifyCode(VerifyCodeRequest(email, code)).body()!!.access_token
    }

    /**
     * Each handler returns the same token for its whole life and connects to the server's base
     * URL.
     */
    private fun handler(token: String) = CallSignalHandler(
        auth = object : CallSignalAuthProvider {
            override suspend fun accessToken(): String? = token
        },
        baseUrlProvider = { server.url() },
        log = RecordingCallLogger(),
    )

    @Test
    fun callIsOfferedAcceptedAndNegotiatedBetweenTwoUsers() = runBlocking {
        val aliceToken = signIn("alice@family.test")
        val bobToken = signIn("bob@family.test")
        // Bob's user id is needed as the callee id. It comes from getMe, with his bearer token
        // added to each request by an interceptor.
        val bobId = Retrofit.Builder()
            .baseUrl(server.url())
            .client(OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $bobToken").build()) }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
            .getMe().body()!!.user_id
        val alice = handler(aliceToken)
        val bob = handler(bobToken)
        assertTrue(alice.ensureConnected() && bob.ensureConnected())

        withTimeout(10_000) {
            // The caller sends an empty callId. Bob's ring must arrive with a non-blank id, and
            // both sides use that id for the rest of the call.
            alice.sendSignal("call_initiate", callId = "", calleeId = bobId, callType = "audio")
            // first with a predicate skips any other signal types that arrive before the one
            // awaited.
            val ring = bob.incomingSignal.first { it.type == "call_initiate" }
            assertTrue(ring.callId.isNotBlank())

            bob.sendSignal(CallSignalTypes.ACCEPT, callId = ring.callId)
            assertEquals(ring.callId, alice.incomingSignal.first { it.type == CallSignalTypes.ACCEPT }.callId)

            alice.sendSignal(CallSignalTypes.OFFER, callId = ring.callId, sdp = "v=0 offer")
            assertEquals("v=0 offer", bob.incomingSignal.first { it.type == CallSignalTypes.OFFER }.sdp)
        }
        // Both sockets are closed before stopServer stops the server.
        alice.disconnect()
        bob.disconnect()
    }
}
