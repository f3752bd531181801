/*
 * Runs ParentPushFailoverManager and ParentPushDispatcher against an in-process HttpServer that
 * records every request under /push/ and answers it. setUp starts the server on a free loopback
 * port, points a Retrofit AuthApi at it, stores tokens, empties the transport store and the
 * push_failover preferences, and makes sure WorkManager exists. The reply function decides each
 * probe's fate: websocket probes are marked received through PushProbeTracker before the answer,
 * and all others come back undispatched. Tests then wait for probe-result reports among the
 * recorded calls and check the stored selection, the failure counter and the register and revoke
 * calls.
 */
package ru.selnenor.data.push

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.platform.core.logging.LogEntry
import ru.selnenor.platform.core.logging.LogTransport
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.probe.PushProbeTracker
import ru.selnenor.push.core.selection.PushTransportSelection

/**
 * Transport selection and failover of the parent app against a small HTTP backend: probes over
 * RuStore are never dispatched (as the backend stand-in answers for FCM and RuStore), probes over
 * WebSocket arrive at once.
 */
@RunWith(RobolectricTestRunner::class)
class ParentPushFailoverTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private lateinit var authApi: AuthApi
    private lateinit var tokenManager: TokenManager
    private lateinit var store: ParentPushTransportPreferenceStore
    private lateinit var log: LogCollector

    /**
     * Appended by the server's handler thread while the test thread reads it, hence a
     * copy-on-write list that can be iterated during appends; each entry is the path after /push/
     * and the parsed body.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    /**
     * Numbers probe ids within one test: the first probe gets probe-1, the next probe-2.
     */
    private val probeIds = AtomicInteger()

    @Before
    fun setUp() = runBlocking<Unit> {
        // Port 0 lets the system pick a free port, read back later through server.address; backlog
        // 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Handles every path under /push/; the name after the prefix, e.g. probe-result for
        // /push/probe-result, is what reply and the assertions switch on.
        server.createContext("/push/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/push/")
            val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            // Recorded before the response is written, so by the time the client sees an answer
            // its call is already in the list.
            calls += path to body
            val reply = reply(path, body).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()

        context = ApplicationProvider.getApplicationContext()
        // getInstance throws when WorkManager was never initialized, and initializing twice throws
        // as well, so initialize runs only on that failure.
        runCatching { WorkManager.getInstance(context) }
            .onFailure { WorkManager.initialize(context, Configuration.Builder().build()) }
        authApi = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
        tokenManager = TokenManager(context)
        tokenManager.saveTokens("access-token", "refresh-token")
        store = ParentPushTransportPreferenceStore(context)
        // Each test starts without a stored selection; the guessing test depends on that.
        store.clear()
        // Its transport reports every batch as sent, so log output goes nowhere and never fails.
        log = LogCollector(
            transport = object : LogTransport {
                override suspend fun send(batch: List<LogEntry>): Boolean = true
            },
            appContext = context,
            appLabel = "Parent",
        )
        // commit writes synchronously, so the failure counters are empty before a test seeds or
        // reads them.
        failoverPrefs().edit().clear().commit()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun secondFailedRuStoreProbeMovesTheDeviceToWebSocket() = runBlocking<Unit> {
        store.setSelected(PushTransport.RUSTORE)
        // One failed probe is already on record, so this one is the second in a row.
        failoverPrefs().edit().putInt("probe_fails_rustore", 1).commit()

        // The test doesn't rely on this call having finished the probes; it waits on the recorded
        // reports instead.
        ParentPushFailoverManager.ensureSelectedTransportAlive(context, tokenManager, authApi, log, store)
        // Two reports are expected: the failed RuStore probe and the probe of the WebSocket
        // transport that replaced it.
        val results = awaitProbeResults(2)

        assertEquals("rustore", results[0]["transport"].asString)
        assertFalse(results[0]["received"].asBoolean)
        assertEquals("websocket", results[0]["downgrade_to"].asString)
        assertEquals("websocket", results[1]["transport"].asString)
        assertTrue(results[1]["received"].asBoolean)

        assertEquals(PushTransport.WEBSOCKET, (store.getSelection() as PushTransportSelection.Selected).transport)
        // The old transport was revoked and the new one registered with a relay topic.
        assertTrue(calls.any { (path, body) -> path == "revoke" && body["transport"].asString == "rustore" })
        // The latest registration counts, whether the client used register or refresh.
        val registration = calls.last { (path, _) -> path == "register" || path == "refresh" }.second
        assertEquals("websocket", registration["transport"].asString)
        // matches needs the whole string: up followed by exactly 26 lowercase letters or digits,
        // 28 characters in all.
        assertTrue(Regex("up[a-z0-9]{26}").matches(registration["endpoint"].asString))
        assertEquals("ntfy", registration["meta"].asJsonObject["provider"].asString)
        // The counter of the abandoned transport starts over.
        assertEquals(0, failoverPrefs().getInt("probe_fails_rustore", -1))
    }

    @Test
    fun firstFailedProbeOnlyCountsTheFailure() = runBlocking<Unit> {
        store.setSelected(PushTransport.RUSTORE)

        ParentPushFailoverManager.ensureSelectedTransportAlive(context, tokenManager, authApi, log, store)
        val results = awaitProbeResults(1)

        assertEquals("rustore", results[0]["transport"].asString)
        // JsonObject.get returns null for an absent member, so the report must not carry the key
        // at all.
        assertNull(results[0]["downgrade_to"])
        assertEquals(PushTransport.RUSTORE, (store.getSelection() as PushTransportSelection.Selected).transport)
        // The counter goes from 0 to 1, and unlike the seeded second failure in the first test,
        // this does not switch transports.
        assertEquals(1, failoverPrefs().getInt("probe_fails_rustore", 0))
        assertFalse(calls.any { (path, _) -> path == "register" || path == "revoke" })
    }

    @Test
    fun missingSelectionIsGuessedFromInstalledProvidersAndKept() = runBlocking<Unit> {
        // No Play services and no RuStore host app on this device: the guess is WebSocket.
        assertEquals(PushTransport.WEBSOCKET, ParentPushDispatcher.resolveSelectedTransport(context, store))
        // The guess is also written to the store as a Selected value.
        assertEquals(PushTransport.WEBSOCKET, (store.getSelection() as PushTransportSelection.Selected).transport)

        // A stored choice wins over what the device offers.
        store.setSelected(PushTransport.GOOGLE)
        // Makes the RuStore host app visible to the package manager for the rest of this test.
        installPackage("ru.vk.store")
        assertEquals(PushTransport.GOOGLE, ParentPushDispatcher.resolveSelectedTransport(context, store))

        store.clear()
        // With no stored choice, the installed host app now makes RuStore the guess.
        assertEquals(PushTransport.RUSTORE, ParentPushDispatcher.resolveSelectedTransport(context, store))
    }

    private fun reply(path: String, body: JsonObject): JsonObject = when (path) {
        "register", "refresh" -> JsonObject().apply {
            addProperty("subscription_id", "sub-1")
            addProperty("device_id", body["device_id"].asString)
            addProperty("platform", "android")
            addProperty("app_variant", body["app_variant"].asString)
            addProperty("transport", body["transport"].asString)
            addProperty("endpoint", body["endpoint"]?.asString)
            body["meta"]?.let { add("meta", it) }
            addProperty("status", "active")
            addProperty("last_seen_at", "2026-01-01T00:00:00Z")
        }
        "probe" -> JsonObject().apply {
            val id = "probe-${probeIds.incrementAndGet()}"
            addProperty("probe_id", id)
            // The transport named in the request body alone decides the outcome.
            if (body["transport"].asString == "websocket") {
                // The relay delivers at once: the probe push lands before the reply.
                PushProbeTracker.onProbeReceived(id)
                addProperty("dispatched", true)
            } else {
                // Reported as not dispatched, which is how every RuStore probe fails in these
                // tests.
                addProperty("dispatched", false)
                addProperty("reason", "transport_unavailable")
            }
        }
        else -> JsonObject().apply { addProperty("status", "ok") }
    }

    /** Waits for [count] probe reports, then for the chain to release its single-run flag. */
    private fun awaitProbeResults(count: Int): List<JsonObject> {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val results = calls.filter { it.first == "probe-result" }.map { it.second }
            if (results.size >= count) {
                // Once enough reports are in, it waits half a second and reads again, so trailing
                // calls land before the assertions; the result may then hold more than count
                // reports.
                Thread.sleep(500)
                return calls.filter { it.first == "probe-result" }.map { it.second }
            }
            Thread.sleep(50)
        }
        error("expected $count probe results, got calls ${calls.map { it.first }}")
    }

    /**
     * The file whose probe_fails_rustore counter the tests seed and read.
     */
    private fun failoverPrefs() = context.getSharedPreferences("push_failover", Context.MODE_PRIVATE)

    private fun installPackage(name: String) {
        val info = android.content.pm.PackageInfo().apply { packageName = name }
        // The shadow of the application's package manager registers a PackageInfo carrying only
        // the name, so later lookups of that name find it.
        shadowOf((context as Application).packageManager).installPackage(info)
    }
}
