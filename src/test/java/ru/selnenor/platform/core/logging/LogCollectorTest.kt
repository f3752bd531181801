/*
 * Checks LogCollector end to end: a real ParentLogTransport over a Retrofit LogApi posts batches
 * to an in-process HttpServer at /logs/ingest. The handler rejects the first failFirst requests
 * with status 500 and queues the X-Log-Source header and body of each accepted one. Tests poll
 * that queue with timeouts.
 */
package ru.selnenor.platform.core.logging

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.data.ParentLogTransport
import ru.selnenor.data.api.LogApi

/** Remote logging: LogCollector batches lines and sends them through LogApi to an HTTP server. */
@RunWith(RobolectricTestRunner::class)
class LogCollectorTest {
    private lateinit var server: HttpServer
    /**
     * A blocking queue, because the handler runs on the server's thread while tests wait on it.
     */
    private val received = LinkedBlockingQueue<Pair<String?, String>>()
    /**
     * How many requests remain to be rejected.
     */
    private val failFirst = AtomicInteger(0)

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logs/ingest") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // getAndDecrement reads, then lowers: with failFirst set to 1, the first request sees
            // 1 and gets 500, and the second sees 0 and gets 200; at the default 0 every request
            // is accepted.
            val status = if (failFirst.getAndDecrement() > 0) 500 else 200
            // Rejected bodies never enter the queue, so it only shows batches the server took.
            if (status == 200) received.add(exchange.requestHeaders.getFirst("X-Log-Source") to body)
            val reply = """{"accepted":true}""".toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun collector(): LogCollector {
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LogApi::class.java)
        return LogCollector(ParentLogTransport(api), ApplicationProvider.getApplicationContext(), "Parent")
    }

    @Test
    fun errorLineIsSentAtOnceAsParentBatch() {
        val collector = collector()
        collector.i("Tag", "kept local")
        collector.e("Tag", "event=boom code=7", sendToServer = "Y")

        // Waits up to 10 seconds; the !! fails the test if no batch arrived.
        val (source, body) = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("parent", source)
        val logs = JsonParser.parseString(body).asJsonObject.getAsJsonArray("logs")
        // A single entry shows the info line stayed out of the batch.
        assertEquals(1, logs.size())
        val entry = logs[0].asJsonObject
        assertEquals("error", entry["level"].asString)
        assertEquals("event=boom code=7", entry["message"].asString)
        assertNotNull(entry["device_info"])
        assertNotNull(entry["timestamp"])
    }

    @Test
    fun rejectedBatchIsKeptAndSentOnTheNextFlush() = runBlocking {
        failFirst.set(1)
        val collector = collector()
        collector.enqueueOnly("warn", "Tag", "first")
        collector.enqueueOnly("info", "Tag", "second")

        // flush suspends, hence the runBlocking body; this first attempt is answered with 500.
        collector.flush()
        // Nothing is accepted yet, since the rejected batch is not queued.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS))
        collector.flush()

        val logs = JsonParser.parseString(received.poll(5, TimeUnit.SECONDS)!!.second).asJsonObject.getAsJsonArray("logs")
        // Both lines come back in one batch, in the order they were queued.
        assertEquals(listOf("first", "second"), logs.map { it.asJsonObject["message"].asString })
    }
}
