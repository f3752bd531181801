package ru.selnenor.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.selnenor.MainActivity
import ru.selnenor.SelnenorApp
import ru.selnenor.stub.camera.CameraStandIn
import ru.selnenor.stub.keystore.AndroidKeyStoreStandIn

/**
 * The start on this host (README, "Start"): SelnenorApp, then MainActivity, under Robolectric, the
 * way the device launches them. Run it with the backend stand-in up and `-Dselnenor.server` pointing
 * at it. It prints the text of the first screen and saves a screenshot to
 * `app/target/start/first-screen.png`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SelnenorApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        /** Android puts its keystore provider in every process before the app starts, and a device has its cameras. */
        @JvmStatic
        @BeforeClass
        fun installDevice() {
            AndroidKeyStoreStandIn.install()
            CameraStandIn.install()
        }
    }

    @get:Rule(order = 0)
    val providers = StartupProviders()

    @get:Rule(order = 0)
    val codecs = DeviceCodecs()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The splash stays until the awaited screen is ready or its 2.5 s failsafe passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        compose.waitForIdle()
        println("server: " + (System.getProperty("selnenor.server") ?: "(selnenor.server not set)"))
        println("first screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val file = File("target/start/first-screen.png").absoluteFile
        file.parentFile.mkdirs()
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: $file")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
