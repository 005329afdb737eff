/*
 * Covers the app shell. Launching from the launcher intent must show downloads the repository
 * already holds and start the download service. The bottom bar and the top-bar Credits action must
 * switch screens, and the preview composables must render their sample state when set as activity
 * content.
 */
package com.talsatia.downloadmanager.ui

import android.content.ComponentName
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.service.TalsaTiaDownloadService
import com.talsatia.downloadmanager.ui.preview.MainDownloadsDashboardPreview
import com.talsatia.downloadmanager.ui.preview.ProgressInspector128ThreadsPreview
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppShellTest : AppTestBase() {
    @Test
    fun launcherOpensDownloadsWithEngineStateAndStartsService() {
        server.serve("/f/early.bin", ByteArray(1000))
        // The download is added before launch, so the list must show engine state that already
        // exists.
        repo.addDownload("${server.url}/f/early.bin", connections = 2)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitForText("early.bin")
        compose.onNodeWithText("New Download").assertExists()
        // nextStartedService returns the first service start the app issued, which must target the
        // download service.
        assertEquals(
            ComponentName(app, TalsaTiaDownloadService::class.java),
            shadowOf(app).nextStartedService.component
        )
    }

    @Test
    fun bottomBarAndTopBarActionSwitchTabs() {
        launch()
        // Each pair is a tab label and a text found on that tab; index 0 is used because a label
        // can match more than one node.
        listOf(
            "Grabber" to "Universal Media Grabber",
            "Torrents & RSS" to "Add Torrent",
            "Queues & Scheduler" to "Overnight",
            "Settings & Updater" to "Whitelist from Doze",
            "Downloads" to "New Download",
        ).forEach { (tab, shown) ->
            compose.onAllNodesWithText(tab)[0].performClick()
            waitForText(shown)
        }
        // The Credits screen opens from the top-bar icon whose content description is "Credits".
        compose.onNodeWithContentDescription("Credits").performClick()
        waitForText("Credits")
        compose.onNodeWithText("Creator: Alex Rowan").assertExists()
    }

    @Test
    fun previewsRenderTheSampleState() {
        val scenario = launch()
        // Replaces the activity content with the preview composable; the file name and the segment
        // map header come from each preview's sample state.
        scenario.onActivity { it.setContent { MainDownloadsDashboardPreview() } }
        waitForText("ubuntu-24.04.2-desktop-arm64.iso")
        scenario.onActivity { it.setContent { ProgressInspector128ThreadsPreview() } }
        waitForText("Segmented Map (128 / 128 threads)")
    }
}
