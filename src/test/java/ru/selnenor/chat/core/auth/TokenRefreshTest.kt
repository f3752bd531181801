/*
 * Starts a JDK HttpServer on a free local port and points the app at it through the
 * BackendUrlSetting system property. /auth/refresh trades refresh token r1 for a2/r2 while
 * refreshAccepted is true and answers 401 otherwise; /me accepts only the bearer a2. Each test
 * begins with a1/r1 saved, so a request carrying a1 is refused until a refresh succeeds. One test
 * goes through an OkHttp authenticator; the other calls TokenManager's silent refresh directly and
 * reads lastRefreshState.
 */
package ru.selnenor.chat.core.auth

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.RefreshState
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.ParentTokenProvider

/** Silent token refresh: a 401 trades the refresh token for new tokens and retries once. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val tokenManager = TokenManager(ApplicationProvider.getApplicationContext())
    /**
     * Set to false to make /auth/refresh refuse every request, as it does for a revoked session.
     */
    private var refreshAccepted = true

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/auth/refresh") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // Matches the literal JSON text, so any refresh token other than r1 gets 401.
            if (refreshAccepted && body.contains("\"refresh_token\":\"r1\"")) {
                exchange.reply(200, """{"access_token":"a2","refresh_token":"r2"}""")
            } else {
                exchange.reply(401, """{"error":"revoked"}""")
            }
        }
        server.createContext("/me") { exchange ->
            val ok = exchange.requestHeaders.getFirst("Authorization") == "Bearer a2"
            exchange.reply(if (ok) 200 else 401, if (ok) """{"ok":true}""" else "{}")
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Points the app's backend URL at this server; stopServer clears it so it does not carry
        // over to other tests.
        System.setProperty(BackendUrlSetting.PROPERTY, base)
        runBlocking { tokenManager.saveTokens("a1", "r1") }
    }

    @After
    fun stopServer() {
        System.clearProperty(BackendUrlSetting.PROPERTY)
        server.stop(0)
    }

    /**
     * Sends the status with the exact body length, then closes the body stream, which ends the
     * exchange.
     */
    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Test
    fun unauthorizedCallRefreshesAndRetriesWithTheNewToken() {
        // When /me answers 401 to a1, the authenticator trades r1 for a2/r2 and retries with a2,
        // which /me accepts.
        val client = OkHttpClient.Builder()
            .authenticator(SharedTokenAuthenticator(ParentTokenProvider(tokenManager), { "$base/" }))
            .build()
        val response = client.newCall(Request.Builder().url("$base/me").header("Authorization", "Bearer a1").build()).execute()

        assertEquals(200, response.code)
        // The rotated refresh token r2 has been saved.
        assertEquals("r2", runBlocking { tokenManager.refreshToken.first() })
    }

    @Test
    fun silentRefreshSavesTokensOrReportsARevokedSession() = runBlocking {
        assertTrue(tokenManager.refreshTokenSilently())
        assertEquals("a2", tokenManager.accessToken.first())
        assertEquals(RefreshState.Refreshed, tokenManager.lastRefreshState)

        // From here /auth/refresh answers 401, and TokenManager records that as SessionRevoked.
        refreshAccepted = false
        assertFalse(tokenManager.refreshTokenSilently())
        assertEquals(RefreshState.SessionRevoked, tokenManager.lastRefreshState)

        // With the tokens cleared, the refresh ends as Unauthenticated instead of SessionRevoked,
        // and the access token reads as null.
        tokenManager.clearTokens()
        assertFalse(tokenManager.refreshTokenSilently())
        assertEquals(RefreshState.Unauthenticated, tokenManager.lastRefreshState)
        assertNull(tokenManager.accessToken.first())
    }
}
