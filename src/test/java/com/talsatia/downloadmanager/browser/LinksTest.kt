package com.talsatia.downloadmanager.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.browser.LinkParser.detectPlatformName
import com.talsatia.downloadmanager.browser.LinkParser.extractDownloadableTarget
import com.talsatia.downloadmanager.browser.LinkParser.isLikelyDirectDownload
import com.talsatia.downloadmanager.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInEngine

class LinksTest : AppTestBase() {
    /**
     * Forty hex characters, the length of a hex-encoded BitTorrent info-hash, so the magnets are
     * well formed.
     */
    private val hash = "0123456789abcdef0123456789abcdef01234567"

    /**
     * Runs the catcher with a plain-text ACTION_SEND and returns the activity it started, or null
     * when it started none.
     */
    private fun share(text: String): Intent? {
        ActivityScenario.launch<LinkCatcherActivity>(
            Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
                .putExtra(Intent.EXTRA_TEXT, text)
        ).close()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun sharedMagnetReachesTheRunningAppAndAddsTheTorrent() {
        // Built directly rather than through launch, so it is not in the base class's list and is
        // torn down at the end of the test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val forwarded = share("Look: magnet:?xt=urn:btih:$hash&dn=Some.Name")!!
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        // Delivered as a new intent to the already running activity, the path a share takes while
        // the app is open.
        main.newIntent(forwarded)
        assertEquals("TalsaTia: torrent added", ShadowToast.getTextOfLatestToast())
        // The torrent's name comes from the magnet's dn parameter.
        waitFor { repo.uiState.value.torrents.singleOrNull()?.name == "Some.Name" }
        main.pause().stop().destroy()
    }

    @Test
    fun sharedPageLinkOpensTheFormatPicker() {
        // The trailing comma in the shared text must not end up in the URL the picker shows.
        launch(share("get https://host.test/files/a.zip, now")!!)
        waitForText("Smart Format Picker")
        compose.onNodeWithText("https://host.test/files/a.zip").assertExists()
    }

    @Test
    fun sharedTextWithoutALinkOnlyToasts() {
        assertNull(share("no link here"))
        assertEquals("TalsaTia: no link found in shared text", ShadowToast.getTextOfLatestToast())
        // The engine snapshot still has empty download and torrent lists, so nothing was queued.
        assertTrue(StandInEngine.snapshot().contains("\"downloads\":[],\"torrents\":[]"))
    }

    @Test
    fun copiedLinksAreRoutedWhileTheSettingIsOn() {
        launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "magnet:?xt=urn:btih:$hash&dn=Copied"))
        waitFor { repo.uiState.value.torrents.any { it.name == "Copied" } }
        // The setting is switched off in the engine directly, and the test waits until the
        // repository state reflects it before copying again.
        StandInEngine.execute("""{"op":"update_settings","clipboard_monitor":false}""")
        waitFor { !repo.uiState.value.settings.clipboardMonitor }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://host.test/other.zip"))
        compose.waitForIdle()
        // With monitoring off, the copied link must not become a pending shared URL.
        assertNull(repo.pendingSharedUrl.value)
    }

    @Test
    fun dispatchSharedTextQueuesLinksInTheEngine() {
        // Text without a link returns null and queues nothing.
        assertNull(LinkCatcherDispatcher.dispatchSharedText("nothing to fetch"))
        LinkCatcherDispatcher.dispatchSharedText("magnet:?xt=urn:btih:$hash&dn=Dispatched")
        LinkCatcherDispatcher.dispatchSharedText("see ${server.url}/f/set.torrent")
        val target = LinkCatcherDispatcher.dispatchSharedText("${server.url}/f/file.zip")
        assertEquals(LinkKind.DIRECT_FILE, target!!.kind)
        // Pulls the engine's state into uiState now, so the assertions see all three dispatches.
        repo.refreshFromNative()
        // The .torrent URL has no dn, so its name is the last path segment.
        assertEquals(listOf("Dispatched", "set.torrent"), repo.uiState.value.torrents.map { it.name })
        assertEquals(listOf("file.zip"), repo.uiState.value.downloads.map { it.name })
    }

    @Test
    fun platformNames() {
        assertEquals("YouTube", detectPlatformName("https://youtu.be/abc"))
        assertEquals("TikTok", detectPlatformName("https://www.tiktok.com/@u/video/1"))
        assertEquals("X", detectPlatformName("https://x.com/u/status/1"))
        assertEquals("Facebook", detectPlatformName("https://fb.watch/xyz"))
        assertEquals("BitTorrent", detectPlatformName("magnet:?xt=urn:btih:$hash"))
        // A host that is not on the platform list falls back to "Direct".
        assertEquals("Direct", detectPlatformName("https://www.dropbox.com/s/a.zip"))
    }

    @Test
    fun directDownloadsByExtensionOrMimeType() {
        // An extension counts even with a query string after it; with no extension, a video MIME
        // type is enough. HTML is rejected whether found by extension or by a MIME type with
        // parameters.
        assertTrue(isLikelyDirectDownload("https://cdn.test/clip.mp4?sig=1"))
        assertTrue(isLikelyDirectDownload("https://cdn.test/stream", "video/mp4"))
        assertFalse(isLikelyDirectDownload("https://site.test/page.html"))
        assertFalse(isLikelyDirectDownload("https://site.test/watch", "text/html; charset=utf-8"))
    }

    @Test
    fun linkTargetsAreFoundAndClassified() {
        val file = extractDownloadableTarget("get https://host.test/files/a.zip, now")!!
        assertEquals(ParsedLinkTarget("https://host.test/files/a.zip", LinkKind.DIRECT_FILE, "a.zip"), file)
        // Surrounding quotes, brackets and the closing period are stripped from the URL.
        assertEquals("https://h.test/p?q=1", LinkParser.extractFirstUrl("(see \"https://h.test/p?q=1\")."))
        val magnet = extractDownloadableTarget("try magnet:?xt=urn:btih:$hash&dn=Name&tr=udp://t.test")!!
        assertEquals(LinkKind.MAGNET to "Name", magnet.kind to magnet.suggestedName)
        assertEquals(LinkKind.TORRENT_FILE, extractDownloadableTarget("https://h.test/a.torrent?x=1")!!.kind)
        assertEquals(LinkKind.VIDEO_STREAM_PAGE, extractDownloadableTarget("https://www.youtube.com/watch?v=1")!!.kind)
        // A page that fits no other kind is GENERIC_URL with no suggested name.
        assertEquals(ParsedLinkTarget("https://h.test/page", LinkKind.GENERIC_URL), extractDownloadableTarget("https://h.test/page"))
        assertNull(extractDownloadableTarget("no link here"))
    }
}
