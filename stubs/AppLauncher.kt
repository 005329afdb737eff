// The start (README): does the host's part, as a phone would. It starts the stand-ins (the engine
// through robolectric.properties; StubHttpServer as the releases API, from -Dreleases=FILE or
// stubs/releases.json, and as the analytics endpoint) and points the app at them, then launches
// MainActivity with the launcher intent or, given -Dshare=TEXT, shares that text to
// LinkCatcherActivity. After a few seconds it prints the texts on screen and writes a screenshot
// (-Dscreenshot=FILE, default target/talsatia-start.png). Not part of the test run.
package stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talsatia.downloadmanager.browser.LinkCatcherActivity
import com.talsatia.downloadmanager.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubHttpServer()
        server.serve("/releases", File(System.getProperty("releases") ?: "stubs/releases.json").readBytes())
        System.setProperty("talsatia.releases.api", "${server.url}/releases")
        System.setProperty("talsatia.pixel.endpoint", "${server.url}/tr/")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val shared = System.getProperty("share")
        val intent = if (shared == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            ActivityScenario.launch<LinkCatcherActivity>(
                Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
                    .putExtra(Intent.EXTRA_TEXT, shared)
            )
            shadowOf(app).nextStartedActivity
        }
        if (intent == null) {
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            return server.close()
        }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        println("Texts on screen:")
        fun print(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
            node.children.forEach(::print)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::print)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot") ?: "target/talsatia-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
        server.close()
    }
}
