/*
 * Checks the analytics events the app sends to the stub server on app open, on a received share
 * and around a download. Each event is read as a map of its parameters.
 */
package com.talsatia.downloadmanager.core

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.browser.LinkCatcherActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AnalyticsTest : AppTestBase() {
    /**
     * Waits until the server has recorded an event whose ev value is this name, then returns the
     * first such event.
     */
    private fun event(name: String): Map<String, String> {
        waitFor { server.events.any { it["ev"] == name } }
        return server.events.first { it["ev"] == name }
    }

    @Test
    fun appOpenIsTracked() {
        launch()
        assertEquals("0.6.0", event("AppOpen")["cd[app_version]"])
        assertEquals(MetaPixelTracker.PIXEL_ID, event("PageView")["id"])
    }

    @Test
    fun sharedLinkIsTrackedWithItsPlatform() {
        val magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Tracked"
        ActivityScenario.launch<LinkCatcherActivity>(
            Intent(app, LinkCatcherActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, magnet)
        ).close()
        // Launches the catcher's forwarded intent so that MainActivity handles the share.
        launch(shadowOf(app).nextStartedActivity)
        val shared = event("ShareReceived")
        assertEquals("BitTorrent" to magnet, shared["cd[platform]"] to shared["cd[shared_url]"])
    }

    @Test
    fun downloadStartAndCompletionAreTracked() {
        repo.addDownload("${server.url}/f/song.mp3", "song.mp3", "Music", 500)
        val start = event("StartDownload")
        // The download asked for 500 connections, but the event reports 128, the capped value.
        assertEquals(listOf("song.mp3", "Music", "128"), listOf(start["cd[content_name]"], start["cd[category]"], start["cd[connections]"]))
        assertEquals("Music", event("Lead")["cd[content_category]"])
        // Called directly, so the test does not wait for a real transfer to finish.
        MetaPixelTracker.trackCompleteDownload("song.mp3", 4096, "Music")
        assertEquals("4096", event("CompleteDownload")["cd[bytes]"])
    }
}
