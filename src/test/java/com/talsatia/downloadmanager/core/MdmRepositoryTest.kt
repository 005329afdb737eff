/*
 * Tests MdmRepository without polling. It feeds in engine snapshot JSON and checks the decoded
 * state, the rejection of unreadable snapshots, and that locally chosen theme settings hold. It
 * also covers probe reply parsing, how addDownload fills in names, connections and status, and the
 * counts in the demo state. The snapshot uses the engine's snake_case keys, includes an unknown
 * key and leaves out many fields, so it also fixes which defaults apply.
 */
package com.talsatia.downloadmanager.core

import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.core.MdmRepository.Companion.parseProbeResultJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MdmRepositoryTest : AppTestBase() {
    /**
     * Includes keys the UI model lacks, such as "unknown", to show they are ignored, and leaves
     * fields out so their defaults get tested.
     */
    private val snapshot = """{"total_down_speed_bps":5,"active_threads_total":3,"is_downloading":true,"unknown":1,
        "downloads":[{"id":7,"name":"a.iso","downloaded_bytes":10,"total_bytes":40,"speed_bps":2,"error_message":"e",
          "segments":[{"index":0,"start":0,"pos":5,"end":20,"active":true,"speed_bps":1}]}],
        "torrents":[{"id":2,"name":"T","magnet_or_source":"magnet:?x","seeds_connected":4,"peers_connected":9,"pieces_bitmap":[255],
          "files":[{"name":"f","size_bytes":3}],"peers":[{"addr":"1.2.3.4:5","progress_pct":50.0}]}],
        "queues":[{"name":"Q","running":true,"max_concurrent":2,"schedule_start":"01:00","download_ids":[7]}],
        "rss_feeds":[{"title":"R","feed_url":"u","include_regex":"i","exclude_regex":"x","last_checked":"now"}],
        "settings":{"max_connections":64,"speed_limit_kbps":100,"theme_id":"metro"}}"""

    @Test
    fun snapshotDecodesUnderTheClassNames() {
        // With autoPoll = false, the state changes only through applySnapshotJson and
        // updateSettings.
        val repository = MdmRepository(autoPoll = false)
        assertTrue(repository.applySnapshotJson(snapshot))
        val state = repository.uiState.value
        assertEquals(listOf(5L, 3L), listOf(state.totalDownSpeedBps, state.activeThreadsTotal.toLong()))
        assertTrue(state.isDownloading)
        val download = state.downloads.single()
        assertEquals(listOf(10L, 40L, 2L), listOf(download.downloadedBytes, download.totalBytes, download.speedBps))
        // 10 of 40 bytes gives 0.25.
        assertEquals(0.25f, download.progressFraction)
        assertEquals(SegmentUi(0, 0, 5, 20, true, 1), download.segments.single())
        val torrent = state.torrents.single()
        assertEquals(listOf(4, 9), listOf(torrent.seedsConnected, torrent.peersConnected))
        assertEquals("magnet:?x" to listOf(255), torrent.magnetOrSource to torrent.piecesBitmap)
        // A file with no selected field defaults to selected.
        assertTrue(torrent.files.single().selected)
        assertEquals(50f, torrent.peers.single().progressPct)
        assertEquals(QueueUi("Q", true, 2, "01:00", null, emptyList(), false, listOf(7)), state.queues.single())
        // A missing id, category and enabled default to 0, "General" and true.
        assertEquals(RssFeedRuleUi(0, "R", "u", "i", "x", "General", true, "now"), state.rssFeeds.single())
        assertEquals(64 to 100L, state.settings.maxConnections to state.settings.speedLimitKbps)
    }

    @Test
    fun snapshotsThatCannotBeReadLeaveTheStateAndTheThemeRuleHolds() {
        val repository = MdmRepository(autoPoll = false)
        val before = repository.uiState.value
        // Empty text, blank text, an empty object, non-JSON and a top-level array are all
        // rejected, and the same state object is kept.
        listOf("", " ", "{}", "not json", "[1]").forEach { assertFalse(repository.applySnapshotJson(it)) }
        assertSame(before, repository.uiState.value)
        // After a local theme and dark-mode change, a snapshot carrying theme_id "metro" must not
        // replace them; the second round shows that the latest local theme wins again.
        repository.updateSettings { it.copy(themeId = "material", darkMode = "light") }
        repository.applySnapshotJson(snapshot)
        assertEquals("material" to "light", repository.uiState.value.settings.let { it.themeId to it.darkMode })
        repository.updateSettings { it.copy(themeId = "classic") }
        repository.applySnapshotJson(snapshot)
        assertEquals("classic" to "light", repository.uiState.value.settings.let { it.themeId to it.darkMode })
    }

    @Test
    fun probeRepliesAreParsedOrTurnedIntoErrors() {
        // No reply, ok false without an error, and non-JSON each give a fixed message, while an
        // error string from the engine passes through unchanged.
        assertEquals("Empty response from engine", parseProbeResultJson(null).error)
        assertEquals("Could not read this link", parseProbeResultJson("""{"ok":false}""").error)
        assertEquals("HTTP 404", parseProbeResultJson("""{"ok":false,"error":"HTTP 404"}""").error)
        assertEquals("Could not read this link", parseProbeResultJson("<html>").error)
        val ok = parseProbeResultJson("""{"ok":true,"title":"T","streams":[{"url":"u","file_name":"f.mp4","size_bytes":9}],"x":1}""")
        // Unknown keys are ignored, and stream fields left out of the reply keep their defaults.
        assertEquals(ProbedStreamUi(url = "u", fileName = "f.mp4", sizeBytes = 9), ok.streams.single())
    }

    @Test
    fun addDownloadRules() {
        repo.addDownload("${server.url}/f/low.bin", connections = 0)
        repo.addDownload("${server.url}/f/high.bin?token=1", fileName = " ", connections = 500)
        repo.addDownload("${server.url}/f/night.bin", fileName = "later.bin", queue = "Overnight")
        val downloads = repo.uiState.value.downloads
        // 0 connections is raised to 1, 500 is cut to 128, and leaving the value out gives 128.
        assertEquals(listOf(1, 128, 128), downloads.map { it.maxConnections })
        // Names come from the URL path without its query string, a blank name falls back the same
        // way, and an explicit name is used as given.
        assertEquals(listOf("low.bin", "high.bin", "later.bin"), downloads.map { it.name })
        // A download placed on a queue starts with the status Queued.
        assertEquals("Queued", downloads.last().status)
        // Cancelling removes the entry from the list.
        repo.cancelDownload(downloads.first().id)
        assertEquals(2, repo.uiState.value.downloads.size)
    }

    @Test
    fun sampleStateHoldsItsDemoData() {
        val sample = MdmRepository.sampleInitialState()
        assertEquals(listOf(3, 1, 2, 1), listOf(sample.downloads.size, sample.torrents.size, sample.queues.size, sample.rssFeeds.size))
        // The first queue holds downloads 1 and 2, the second holds download 3.
        assertEquals(listOf(listOf(1L, 2L), listOf(3L)), sample.queues.map { it.downloadIds })
        assertEquals(128, sample.downloads.first().segments.size)
    }
}
