/*
 * Tests the settings and updater screen. Settings changes must be clamped, kept in repo state and
 * passed on to the engine. Update checks read a JSON release list that release() and
 * serveReleases() build and the local server returns at /releases. The tests cover the stable and
 * nightly channels, an unreachable server, the update dialog shown at launch and the credits
 * links. Each link or install action is checked through the ACTION_VIEW intent it starts.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.ui.theme.MdmThemeStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandInEngine

class SettingsAndUpdaterTest : AppTestBase() {
    private fun openSettings() = launch().also {
        compose.onAllNodesWithText("Settings & Updater")[0].performClick()
        waitForText("Whitelist from Doze")
    }

    /**
     * One GitHub-style release object with a single APK asset whose download URL points at the
     * test server's /apk/<tag>.apk.
     */
    private fun release(tag: String, prerelease: Boolean = false, notes: String = "Fixes") =
        """{"tag_name":"$tag","name":"TalsaTia $tag","prerelease":$prerelease,"draft":false,"body":"$notes",
           "assets":[{"name":"TalsaTia-$tag.apk","browser_download_url":"${server.url}/apk/$tag.apk","size":1000}]}"""

    /**
     * Wraps the release objects into a JSON array.
     */
    private fun serveReleases(vararg releases: String) =
        server.serve("/releases", releases.joinToString(",", "[", "]").toByteArray())

    /**
     * Takes the next started activity and checks that it views the given URL.
     */
    private fun assertViewed(url: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun settingsAreSentToTheEngineAndStay() {
        openSettings()
        // 500 is outside the 1-128 range and must be stored as 128.
        compose.onNodeWithText("Max connections (1-128)").performTextReplacement("500")
        compose.onNodeWithText("Speed limit (KB/s, 0 = unlimited)").performTextReplacement("2048")
        click("Apply")
        // The first toggle on this tab is the Shizuku switch.
        compose.onNode(isToggleable()).performClick()
        click(MdmThemeStyle.METRO_DARK.title)
        click("Deutsch", substring = true)
        // Gives the settings changes time to reach the repository before its state is read.
        Thread.sleep(600)
        compose.waitForIdle()
        val settings = repo.uiState.value.settings
        assertEquals(128, settings.maxConnections)
        assertEquals(2048L, settings.speedLimitKbps)
        assertTrue(settings.shizukuEnabled)
        // METRO_DARK must be stored as theme id "metro" and the Deutsch option as locale "de".
        assertEquals("metro" to "de", settings.themeId to settings.localeCode)
        // The engine snapshot JSON must carry the theme id, which shows the settings reached the
        // engine.
        assertTrue(StandInEngine.snapshot().contains("\"theme_id\":\"metro\""))
        compose.onNodeWithText("128").assertExists()
    }

    @Test
    fun stableCheckOffersANewerRelease() {
        openSettings()
        // Notes of 250 characters must show as the first 200 followed by "...".
        serveReleases(release("v0.7.0", notes = "n".repeat(250)))
        click("Check for Updates Now")
        waitForText("🚀 Update Available: TalsaTia v0.7.0")
        compose.onNodeWithText("Tag: v0.7.0 (Stable)").assertExists()
        compose.onNodeWithText("n".repeat(200) + "...").assertExists()
        click("Download & Install")
        assertViewed("${server.url}/apk/v0.7.0.apk")
    }

    @Test
    fun onlyOlderReleasesMeansUpToDate() {
        openSettings()
        // The newest stable release, 0.5.0, is older than the running 0.6.0, and the stable
        // channel ignores the prerelease.
        serveReleases(release("v0.5.0"), release("v0.7.0-rc1", prerelease = true))
        click("Check for Updates Now")
        waitForText("You're up to date (v0.6.0)")
    }

    @Test
    fun nightlyChannelOffersThePrerelease() {
        openSettings()
        // On the nightly channel the prerelease wins over the newer stable release.
        serveReleases(release("v0.6.1"), release("v0.7.0-nightly.3", prerelease = true))
        click("Nightly (dev)")
        waitFor { repo.uiState.value.settings.updateChannel == "nightly" }
        compose.waitForIdle()
        click("Check for Updates Now")
        waitForText("Tag: v0.7.0-nightly.3 (Pre-release)")
    }

    @Test
    fun aServerThatIsDownFailsTheCheck() {
        openSettings()
        // The system property replaces the releases API address with one the test expects to be
        // unreachable.
        System.setProperty("talsatia.releases.api", "http://127.0.0.1:1/releases")
        click("Check for Updates Now")
        waitForText("Update check failed: ", substring = true)
    }

    @Test
    fun launchCheckShowsTheDialogAndTheTopBarButton() {
        // The release is served before launch, so the check at launch finds it; "Later" closes the
        // dialog and the top-bar button opens it again.
        serveReleases(release("v0.7.0"))
        launch()
        waitForText("Latest: 0.7.0", substring = true)
        click("Later")
        waitFor { compose.onAllNodesWithText("Latest: 0.7.0", substring = true).fetchSemanticsNodes().isEmpty() }
        click("🚀 Update v0.7.0")
        waitForText("Latest: 0.7.0", substring = true)
        click("Update")
        assertViewed("${server.url}/apk/v0.7.0.apk")
    }

    @Test
    fun creditsFromSettingsOpenTheirLinks() {
        openSettings()
        click("Credits & About")
        waitForText("Creator: Alex Rowan")
        // The creator email must open as a mailto intent and the upstream link must open
        // UPSTREAM_URL.
        click(TalsaTiaCredits.CREATOR_EMAIL)
        assertViewed("mailto:${TalsaTiaCredits.CREATOR_EMAIL}")
        click("Upstream: ", substring = true)
        assertViewed(TalsaTiaCredits.UPSTREAM_URL)
    }
}
