/*
 * Drives the Downloads screen against a local test server. The tests add downloads through the
 * form with a connection count and category, filter by category chip, pause and resume, retry
 * after a 404, and remove with or without the file. They also act from the segment inspector and
 * open a completed file. Most checks read repo state through download(name) and compare the saved
 * file with the random body the server sent.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsatia.downloadmanager.AppTestBase
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadsTest : AppTestBase() {
    /**
     * Serves random bytes at /f/name and returns them so the saved file can be compared byte for
     * byte.
     */
    private fun serveFile(name: String, size: Int = 300_000, slow: Boolean = false): ByteArray =
        Random.nextBytes(size).also { server.serve("/f/$name", it, slow) }

    /**
     * Fills the URL and connection fields; for a category it opens the "Category: " menu and picks
     * the entry inside the popup, so a chip with the same text elsewhere is not clicked.
     */
    private fun addThroughUi(url: String, connections: String, category: String? = null) {
        compose.onNodeWithText("Download URL").performTextInput(url)
        compose.onNodeWithText("Connections (1-128)").performTextReplacement(connections)
        if (category != null) {
            click("Category: ", substring = true)
            compose.onNode(hasText(category) and hasAnyAncestor(isPopup())).performClick()
        }
        click("Add Download")
    }

    private fun waitForStatus(name: String, status: String) = waitFor { download(name)?.status == status }

    @Test
    fun addedDownloadsCompleteWithTheirFilesOnDisk() {
        val a = serveFile("a.bin")
        val b = serveFile("b.mp4", 200_000)
        launch()
        click("Add Download")
        addThroughUi("${server.url}/f/a.bin", "3")
        addThroughUi("${server.url}/f/b.mp4", "1", "Video")
        // Waits for two "Completed" labels on screen, not only for the repository state.
        waitFor { compose.onAllNodesWithText("Completed").fetchSemanticsNodes().size == 2 }
        assertEquals(2, repo.uiState.value.downloads.size)
        assertArrayEquals(a, File(download("a.bin")!!.savePath).readBytes())
        assertArrayEquals(b, File(download("b.mp4")!!.savePath).readBytes())
        // Choosing the Video category places the file in a Video folder.
        assertTrue(download("b.mp4")!!.savePath.endsWith("/Video/b.mp4"))
        // Segment count follows the requested connections: 3 for a.bin and 1 for b.mp4.
        assertEquals(3, download("a.bin")!!.segments.size)
        assertEquals(1, download("b.mp4")!!.segments.size)
    }

    @Test
    fun categoryChipsFilterTheList() {
        serveFile("doc.pdf")
        serveFile("clip.mp4")
        repo.addDownload("${server.url}/f/doc.pdf", category = "Documents")
        repo.addDownload("${server.url}/f/clip.mp4", category = "Video")
        launch()
        waitForText("clip.mp4")
        click("Video")
        // The Video chip hides doc.pdf while clip.mp4 stays; "All" shows doc.pdf again.
        waitFor { compose.onAllNodesWithText("doc.pdf").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("clip.mp4").assertExists()
        click("All")
        waitForText("doc.pdf")
    }

    @Test
    fun pauseThenResume() {
        val body = serveFile("slow.bin", 400_000, slow = true)
        repo.addDownload("${server.url}/f/slow.bin", connections = 1)
        launch()
        waitForText("Pause")
        click("Pause")
        waitForStatus("slow.bin", "Paused")
        // downloadedBytes is read 400 ms after the pause and again 600 ms later; equal values show
        // no bytes arrive while paused.
        Thread.sleep(400)
        val kept = download("slow.bin")!!.downloadedBytes
        Thread.sleep(600)
        assertEquals("Paused", download("slow.bin")!!.status)
        assertEquals(kept, download("slow.bin")!!.downloadedBytes)
        click("Resume")
        waitForStatus("slow.bin", "Completed")
        // The resumed file must match the whole body, so resuming continues where the transfer
        // stopped.
        assertArrayEquals(body, File(download("slow.bin")!!.savePath).readBytes())
    }

    @Test
    fun retryAFailedDownload() {
        // The file is not served yet, so the first attempt fails with HTTP 404; serving it
        // afterwards lets Retry complete.
        repo.addDownload("${server.url}/f/late.bin")
        launch()
        waitForText("HTTP 404")
        val body = serveFile("late.bin")
        click("Retry")
        waitForStatus("late.bin", "Completed")
        assertArrayEquals(body, File(download("late.bin")!!.savePath).readBytes())
    }

    @Test
    fun cancelKeepingOrDeletingTheFile() {
        serveFile("keep.bin")
        serveFile("drop.bin")
        repo.addDownload("${server.url}/f/keep.bin")
        repo.addDownload("${server.url}/f/drop.bin")
        launch()
        waitFor { compose.onAllNodesWithText("Completed").fetchSemanticsNodes().size == 2 }
        val keep = File(download("keep.bin")!!.savePath)
        val drop = File(download("drop.bin")!!.savePath)
        // The test relies on the first Delete button belonging to keep.bin; confirming without the
        // toggle must leave its file on disk.
        compose.onAllNodesWithText("Delete")[0].performClick()
        click("Remove")
        waitFor { download("keep.bin") == null }
        compose.onAllNodesWithText("Delete")[0].performClick()
        // The toggle in the confirm dialog also deletes the file from disk.
        compose.onNode(isToggleable()).performClick()
        click("Remove")
        waitFor { download("drop.bin") == null }
        assertTrue(keep.exists())
        assertFalse(drop.exists())
        // After a pause the list is checked again, so removed items must not come back.
        Thread.sleep(300)
        assertTrue(repo.uiState.value.downloads.isEmpty())
    }

    @Test
    fun inspectorShowsSegmentsAndItsActionsWork() {
        serveFile("big.bin", 400_000, slow = true)
        repo.addDownload("${server.url}/f/big.bin", connections = 2)
        launch()
        waitForText("Pause")
        // Inspect opens the segment map, and with two connections a "Conn #2" row must appear.
        click("Inspect")
        waitForText("Segmented Map (", substring = true)
        waitForText("Conn #2", substring = true)
        // onLast picks the inspector's Pause and Resume buttons rather than the ones on the list
        // row.
        compose.onAllNodesWithText("Pause").onLast().performClick()
        waitForStatus("big.bin", "Paused")
        compose.onAllNodesWithText("Resume").onLast().performClick()
        waitForStatus("big.bin", "Downloading")
        // Cancelling from the inspector must remove the download and close the segment map.
        click("Cancel Download")
        waitFor { download("big.bin") == null }
        waitFor { compose.onAllNodesWithText("Segmented Map (", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun openingACompletedDownloadViewsItsFile() {
        serveFile("report.pdf")
        repo.addDownload("${server.url}/f/report.pdf")
        launch()
        waitForText("Open")
        click("Open")
        // Open must start an ACTION_VIEW with a content URI from the app's FileProvider authority.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.talsatia.downloadmanager.fileprovider", intent.data!!.authority)
        // nextStartedActivity takes each started intent off the list, so null here means Open
        // started only one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
