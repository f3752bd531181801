/*
 * Exercises the media download manager against a loopback HTTP server that serves one fixed
 * 300,000-byte payload on two message paths. The m1 path streams the payload whole in 16,384-byte
 * pieces; the m2 path sends one piece and then stalls on a latch. Each test builds a fresh manager
 * through manager(), which points it at the server's ephemeral port, a fixed token and a shared
 * receipt list, then uses waitUntil to poll state that the manager updates from its own threads.
 * setUp wipes the media folder first, so a file left by another test cannot make acquire report a
 * download as already done. A last test round-trips a one-colour bitmap through BlurHash encoding
 * and decoding.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.ui.util.BlurHashDecoder

/** MediaDownloadManager against a local HTTP server, and the BlurHash round trip. */
@RunWith(RobolectricTestRunner::class)
class MediaDownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var baseDir: File
    /**
     * Each byte is its index mod 251, a period that does not divide the 16,384-byte piece size, so
     * a piece written twice or out of place fails assertArrayEquals instead of matching by chance.
     */
    private val payload = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Holds the m2 handler mid-response; the cancel test counts it down after cancelling, and
     * tearDown does so again so no handler thread waits out its full 10 seconds.
     */
    private val releaseSlow = CountDownLatch(1)
    /**
     * Filled from the manager's receipt callback on a thread the test does not own, so every write
     * and read synchronizes on the list itself.
     */
    private val receipts = mutableListOf<String>()
    /**
     * Written on a server thread by the m1 handler, and read by the test only after completion has
     * been observed.
     */
    private var seenAuth: String? = null

    /**
     * The test expects the request header to be "Bearer " plus this accessToken; saveTokens and
     * clearTokens do nothing.
     */
    private val tokens = object : TokenProvider {
        override val accessToken: String = "t1"
        override val refreshToken: String? = null
        override fun saveTokens(accessToken: String, refreshToken: String) = Unit
        override fun clearTokens() = Unit
    }

    @Before
    fun setUp() {
        // The folder must start empty, because acquire serves a message straight from disk when
        // its final file already exists, as the second acquire in the first test shows.
        baseDir = File(context.filesDir, "chat_media").apply { deleteRecursively() }
        // Port 0 lets the OS choose a free port, which manager() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets the stalled m2 handler hold one thread while other exchanges still
        // run; without an executor, the JDK server runs its handlers on its single dispatcher
        // thread.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.createContext("/chat/messages/m1/media") { exchange ->
            seenAuth = exchange.requestHeaders.getFirst("Authorization")
            exchange.sendResponseHeaders(200, payload.size.toLong())
            // Writes and flushes the payload in 16,384-byte slices, so the body leaves the server
            // as a stream of pieces rather than one write.
            exchange.responseBody.use { out -> payload.asList().chunked(16_384).forEach { out.write(it.toByteArray()); out.flush() } }
        }
        server.createContext("/chat/messages/m2/media") { exchange ->
            // Sends the first chunk, then holds the rest until the test lets it go.
            exchange.sendResponseHeaders(200, payload.size.toLong())
            // Swallows whatever the writes throw once the client has dropped the connection after
            // cancel, so the handler thread simply ends.
            runCatching {
                exchange.responseBody.use { out ->
                    out.write(payload, 0, 16_384)
                    out.flush()
                    // If the latch is not released within 10 seconds, the handler carries on and
                    // writes the rest anyway.
                    releaseSlow.await(10, TimeUnit.SECONDS)
                    // Writes the remaining 300,000 − 16,384 = 283,616 bytes.
                    out.write(payload, 16_384, payload.size - 16_384)
                }
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Releases any m2 handler still parked before stop(0); counting down a latch that is
        // already at zero has no effect.
        releaseSlow.countDown()
        server.stop(0)
    }

    /**
     * baseUrlProvider is a lambda, so the port comes from the server that setUp has already
     * started; every manager gets its own OkHttpClient, and isPremiumProvider returns true.
     */
    private fun manager() = MediaDownloadManager(
        baseDir = baseDir,
        client = OkHttpClient(),
        tokenProvider = tokens,
        baseUrlProvider = { "http://127.0.0.1:${server.address.port}/" },
        receiptSender = { synchronized(receipts) { receipts += it } },
        isPremiumProvider = { true },
    )

    /**
     * Polls every 20 ms for up to 10 seconds; check throws IllegalStateException naming what was
     * awaited, which fails the test.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadReportsProgressAndEndsInTheMediaFolder() {
        val manager = manager()
        val op = manager.acquire("m1", "/chat/messages/m1/media", "clip.mp4", payload.size.toLong(), "video/mp4", "video")
        // The download may already be finished by this line, so either m1 is in the active set or
        // the op is already complete.
        assertTrue("m1" in manager.activeOpIds.value || op.isComplete.get())

        waitUntil("completion") { op.isComplete.get() }
        // Completion and removal from activeOpIds are separate updates, so the test waits for the
        // set to empty instead of assuming both happen at once.
        waitUntil("active set to empty") { manager.activeOpIds.value.isEmpty() }

        assertEquals("Bearer t1", seenAuth)
        assertEquals(1f, op.progress.value)
        assertEquals(payload.size.toLong(), op.downloadedBytes.get())
        // The final name joins the message id and file name with an underscore inside baseDir: m1
        // and clip.mp4 give m1_clip.mp4.
        assertEquals(File(baseDir, "m1_clip.mp4"), op.finalFile)
        assertArrayEquals(payload, op.finalFile.readBytes())
        assertFalse(op.partialFile.exists())
        // Exactly one receipt is expected, for m1 only.
        assertEquals(listOf("m1"), synchronized(receipts) { receipts.toList() })
        assertEquals(android.net.Uri.fromFile(op.finalFile).toString(), manager.getLocalContentUri("m1", "video"))
        // The same message acquired again is served from disk without a second download.
        assertTrue(manager.acquire("m1", "/chat/messages/m1/media", "clip.mp4", 0, "video/mp4", "video").isComplete.get())
        // The chat media store finds the file under the same name.
        assertEquals(op.finalFile, findCachedChatMedia(context, "m1"))
    }

    @Test
    fun cancelStopsTheDownloadAndDropsThePartialFile() {
        val manager = manager()
        val op = manager.acquire("m2", "/chat/messages/m2/media", "big.mp4", payload.size.toLong(), "video/mp4", "video")
        // Returns once the first 16,384-byte piece has been counted, while the server still holds
        // back the rest.
        waitUntil("first bytes") { op.downloadedBytes.get() > 0 }
        // 16,384 of 300,000 bytes is about 0.055, which falls inside the 0.01 to 0.2 window.
        assertTrue(op.progress.value in 0.01f..0.2f)

        // Cancels while the connection is still waiting on the server; the latch is released only
        // afterwards, so the handler can finish.
        manager.cancel("m2")
        releaseSlow.countDown()

        assertTrue(op.isCancelled.get())
        // The partial file may be removed on the download's own thread after cancel returns, hence
        // the wait.
        waitUntil("partial removed") { !op.partialFile.exists() }
        assertFalse(op.finalFile.exists())
        assertTrue(manager.activeOpIds.value.isEmpty())
        // Once cancelled, the op is forgotten: get returns null and no local URI is offered for
        // m2.
        assertEquals(null, manager.get("m2"))
        assertEquals(null, manager.getLocalContentUri("m2", "video"))
    }

    @Test
    fun blurHashOfASolidImageDecodesBackToItsColour() {
        // A 16×12 bitmap filled with a single colour, so the image is carried by the average
        // colour alone.
        val bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 90)) }
        val hash = BlurHashEncoder.encode(bitmap)
        // In the BlurHash format, length is 6 + 2 × (components − 1), so 28 characters means 12
        // components, for example 4×3.
        assertEquals(28, hash.length)

        // Decodes to 4×4 pixels; the check reads the interior pixel at (2, 2).
        val decoded = assertNotNullBitmap(BlurHashDecoder.decode(hash, 4, 4))
        val pixel = decoded.getPixel(2, 2)
        // A tolerance of 2 per channel absorbs the rounding from quantising the colour and
        // converting between sRGB and linear values.
        assertTrue(kotlin.math.abs(Color.red(pixel) - 200) <= 2)
        assertTrue(kotlin.math.abs(Color.green(pixel) - 40) <= 2)
        assertTrue(kotlin.math.abs(Color.blue(pixel) - 90) <= 2)
    }

    /**
     * Fails the test on null and otherwise returns the bitmap as non-null.
     */
    private fun assertNotNullBitmap(bitmap: Bitmap?): Bitmap {
        assertNotNull(bitmap)
        return bitmap!!
    }
}
