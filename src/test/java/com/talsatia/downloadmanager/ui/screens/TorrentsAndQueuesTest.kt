/*
 * Tests the Torrents & RSS and Queues & Scheduler tabs: adding magnet links with sequential
 * download on or off, showing files, peers, trackers and RSS rules through the inspector preview,
 * switching queues on and off, and a queued download that starts when its queue starts.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.ui.preview.TorrentSwarmInspectorPreview
import org.junit.Assert.assertEquals
import org.junit.Test

class TorrentsAndQueuesTest : AppTestBase() {
    private fun openTab(tab: String, shown: String) = launch().also {
        compose.onAllNodesWithText(tab)[0].performClick()
        waitForText(shown)
    }

    /**
     * Index 1 is the submit button, because the tab label also reads "Add Torrent".
     */
    private fun addMagnet(uri: String) {
        compose.onNodeWithText("Magnet or .torrent link").performTextInput(uri)
        compose.onAllNodesWithText("Add Torrent")[1].performClick()
    }

    @Test
    fun addMagnetsSequentialOrNot() {
        // Reversing the 40-character hash gives a second, distinct hash for the second magnet.
        val hash = "0123456789abcdef0123456789abcdef01234567"
        openTab("Torrents & RSS", "Sequential download")
        addMagnet("magnet:?xt=urn:btih:$hash&dn=Some.Name&tr=udp%3A%2F%2Ftracker.test%3A1337")
        // Sequential download starts on; switching it off before the second magnet gives true,
        // false in the order the torrents were added.
        compose.onNode(isToggleable()).performClick()
        addMagnet("magnet:?xt=urn:btih:${hash.reversed()}")
        // The second magnet has no display name, so the list shows its hash instead.
        waitForText(hash.reversed())
        compose.onNodeWithText("Some.Name").assertExists()
        compose.onNodeWithText("udp://tracker.test:1337").assertExists()
        assertEquals(listOf(true, false), repo.uiState.value.torrents.map { it.sequential })
    }

    @Test
    fun torrentFilesPeersTrackersAndRssRulesShow() {
        launch().onActivity { it.setContent { TorrentSwarmInspectorPreview() } }
        waitForText("SHA256SUMS", substring = true)
        compose.onNodeWithText("203.0.113.48:6881", substring = true).assertExists()
        compose.onNodeWithText("udp://tracker.opentrackr.org:1337/announce").assertExists()
        compose.onNodeWithText("Pieces: 224 / 256").assertExists()
        compose.onNodeWithText("Linux ARM64 ISO Releases").assertExists()
    }

    @Test
    fun stopAndStartQueues() {
        openTab("Queues & Scheduler", "Overnight")
        // The first queue starts running and Overnight starts stopped; one click on each switch
        // swaps them to false, true.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        Thread.sleep(600)
        compose.waitForIdle()
        assertEquals(listOf(false, true), repo.uiState.value.queues.map { it.running })
        compose.onAllNodes(isToggleable())[0].assertIsOff()
        compose.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun startingAQueueStartsItsQueuedDownloads() {
        server.serve("/f/night.bin", ByteArray(10_000))
        // A download added to the Overnight queue stays Queued until that queue is switched on.
        repo.addDownload("${server.url}/f/night.bin", queue = "Overnight")
        openTab("Queues & Scheduler", "Overnight")
        waitFor { download("night.bin")?.status == "Queued" }
        compose.onAllNodes(isToggleable())[1].performClick()
        waitFor { download("night.bin")?.status == "Completed" }
    }
}
