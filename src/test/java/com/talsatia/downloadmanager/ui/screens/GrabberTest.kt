/*
 * Tests the Grabber tab. A direct media URL is probed and downloaded with a chosen connection
 * count, and a link that cannot be fetched must show its error. Other tests check the extractor
 * version reported by StandInEngine and the expansion of a bracketed URL range into batch
 * downloads. The sniffer test finds the WebView in the activity's views and calls its client and
 * download listener directly; only media reported through the download listener may offer the
 * Download Video button.
 */
package com.talsatia.downloadmanager.ui.screens

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.talsatia.downloadmanager.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandInEngine

class GrabberTest : AppTestBase() {
    /**
     * Launches the app, switches to the Grabber tab and returns the scenario so a test can reach
     * the activity.
     */
    private fun openGrabber() = launch().also {
        compose.onAllNodesWithText("Grabber")[0].performClick()
        waitForText("Universal Media Grabber")
    }

    private fun extract(url: String) {
        compose.onNodeWithText("Video Page URL", substring = true).performTextInput(url)
        click("Extract Direct MP4 / MP3 Link")
    }

    @Test
    fun probePickConnectionsAndStart() {
        server.serve("/media/talk.mp4", ByteArray(50_000) { it.toByte() })
        openGrabber()
        extract("${server.url}/media/talk.mp4")
        // "Original (video/mp4)" is the format entry the probe must offer for this file.
        waitForText("Original (video/mp4)")
        // The "8" chip sets the connection count that is later checked as maxConnections.
        click("8")
        click("Start Download (", substring = true)
        waitForText("New Download")
        waitFor { download("talk.mp4")?.status == "Completed" }
        // The grabber must file an mp4 under the Video category.
        assertEquals("Video", download("talk.mp4")!!.category)
        assertEquals(8, download("talk.mp4")!!.maxConnections)
        compose.onNodeWithText("talk.mp4").assertExists()
    }

    @Test
    fun aLinkThatCannotBeFetchedShowsTheError() {
        openGrabber()
        // The test expects nothing to accept connections at this address, so the probe reports
        // "Connection refused".
        extract("http://127.0.0.1:1/gone.mp4")
        waitForText("Connection refused", substring = true)
    }

    @Test
    fun updateExtractorsShowsTheEngineVersion() {
        openGrabber()
        click("Update Extractors")
        waitForText("Extractors updated (v${StandInEngine.EXTRACTOR_VERSION})")
    }

    @Test
    fun batchPatternQueuesFiveLinks() {
        openGrabber()
        // The range covers part01 to part10, but only five links are made: part01 to part05,
        // keeping the two-digit padding.
        compose.onNodeWithText("URL Template Range").performTextReplacement("${server.url}/b/part[01-10].rar")
        click("Generate 5 Batch Links")
        waitForText("New Download")
        waitFor { repo.uiState.value.downloads.size == 5 }
        assertEquals((1..5).map { "part0$it.rar" }, repo.uiState.value.downloads.map { it.name })
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    /**
     * Minimal WebResourceRequest for a GET that is not for the main frame and has no headers, so
     * the WebView client can be called directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun snifferOffersDownloadVideoForMediaOnly() {
        val scenario = openGrabber()
        click("Sniffer")
        compose.waitForIdle()
        lateinit var webView: WebView
        scenario.onActivity { webView = it.window.decorView.findWebView()!! }
        // Opening the sniffer must load its start page in the WebView.
        assertEquals("https://m.youtube.com", shadowOf(webView).lastLoadedUrl)
        // An ordinary HTML page passing through shouldInterceptRequest must not produce the
        // Download Video button.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://page.test/watch.html"))
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("Download Video").fetchSemanticsNodes().isEmpty())
        val media = "${server.url}/stream?id=7"
        // A download start with a video MIME type is what makes the button appear.
        shadowOf(webView).downloadListener.onDownloadStart(media, "", "", "video/webm", 0)
        waitFor { compose.onAllNodesWithContentDescription("Download Video").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Download Video").performClick()
        // Tapping the button opens the format picker showing the media URL.
        waitForText("Smart Format Picker")
        compose.onNodeWithText(media).assertExists()
    }
}
