package com.talsatia.downloadmanager

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInEngine
import stubs.StubHttpServer

/** Each test starts on a fresh engine and repository, with the app pointed at a local server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = StubHttpServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the shared instance that exists at that moment, including the
     * new one built after the reset.
     */
    val repo: MdmRepository get() = MdmRepository.shared

    @Before
    fun freshApp() {
        StandInEngine.reset()
        // The singleton field is reached by reflection. Any existing instance first has its
        // pollScope cancelled so its polling stops touching the reset engine, and the field is
        // then set to null so the next access builds a new one.
        val instance = MdmRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as MdmRepository?)?.let { old ->
            (MdmRepository::class.java.getDeclaredField("pollScope").apply { isAccessible = true }.get(old) as CoroutineScope).cancel()
        }
        instance.set(null, null)
        System.setProperty("talsatia.releases.api", "${server.url}/releases")
        System.setProperty("talsatia.pixel.endpoint", "${server.url}/tr/")
        server.serve("/releases", "[]".toByteArray())
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun closeApp() {
        scenarios.forEach { it.close() }
        server.close()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /**
     * Fails if the condition does not hold within 15 seconds.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performClick()

    /**
     * The first download with exactly this name, or null if there is none.
     */
    fun download(name: String): DownloadItemUi? = repo.uiState.value.downloads.firstOrNull { it.name == name }
}
