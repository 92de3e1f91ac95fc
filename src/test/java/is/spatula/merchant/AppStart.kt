package `is`.spatula.merchant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.stubs.server.ApiStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): starts the API stand-in, points the app at it through the API host
 * setting, launches SpatulaMerchantApp and MainActivity under Robolectric, prints the first screen's
 * text and writes its picture to target/first-screen.png. Not part of the test suite (its name
 * does not end in Test); run it with `-Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpatulaMerchantApp::class, qualifiers = "w800dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val standIn = ApiStandIn()
        System.setProperty(ApiHostProvider.API_HOST_PROPERTY, standIn.start())
        try {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            val end = System.currentTimeMillis() + 20_000
            while (rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "Nothing showed" }
                rule.waitForIdle()
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            // Past the brand intro that a launcher start plays over the first screen.
            rule.mainClock.advanceTimeBy(10_000)
            rule.waitForIdle()
            val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("First screen:")
            texts(root).forEach { println("  $it") }
            val file = File("target/first-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
            standIn.shutdown()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
