/*
 * Tests UpdateChannelManager: numeric semver comparison, update availability for each channel,
 * which release and APK asset a check picks from the list served at /releases, and the rewrite of
 * GitHub release links through a CDN prefix.
 */
package com.talsatia.downloadmanager.updater

import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.updater.UpdateChannelManager.compareSemver
import com.talsatia.downloadmanager.updater.UpdateChannelManager.isUpdateAvailable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateChannelManagerTest : AppTestBase() {
    @Test
    fun semverComparesNumbersPartByPart() {
        // A leading "v" is ignored, missing parts count as zero ("1.2" equals "1.2.0"), and parts
        // compare as numbers, so 10 beats 9.
        assertTrue(compareSemver("v0.7.0", "0.6.0") > 0)
        assertEquals(0, compareSemver("1.2", "1.2.0"))
        assertTrue(compareSemver("0.10.0", "0.9.9") > 0)
        assertTrue(compareSemver("v0.6.0", "v0.6.1") < 0)
    }

    @Test
    fun updateAvailabilityPerChannel() {
        val release = GithubReleaseDto(tagName = "v0.7.0", prerelease = false, upstreamCommit = "ABC123", apkDownloadUrl = "")
        // Stable needs a tag newer than the installed version, and a prerelease never counts.
        assertTrue(isUpdateAvailable("0.6.0", "", release, UpdateChannel.STABLE))
        assertFalse(isUpdateAvailable("0.7.0", "", release, UpdateChannel.STABLE))
        assertFalse(isUpdateAvailable("0.6.0", "", release.copy(prerelease = true), UpdateChannel.STABLE))
        // Nightly compares the release's upstream commit with the installed one regardless of
        // case, so "abc123" matches "ABC123" and "def456" does not; a blank upstream commit gives
        // no update.
        assertFalse(isUpdateAvailable("0.6.0", "abc123", release, UpdateChannel.NIGHTLY_BUGFIX))
        assertTrue(isUpdateAvailable("0.6.0", "def456", release, UpdateChannel.NIGHTLY_BUGFIX))
        assertFalse(isUpdateAvailable("0.6.0", "def456", release.copy(upstreamCommit = " "), UpdateChannel.NIGHTLY_BUGFIX))
    }

    @Test
    fun eachChannelPicksItsReleaseAndSkipsDrafts() = runBlocking {
        // The v9.0.0 draft must be skipped although it is the highest tag; stable picks v0.7.0 and
        // its asset ending in .apk, not notes.txt.
        server.serve(
            "/releases",
            """[{"tag_name":"v9.0.0","draft":true},
                {"tag_name":"v0.8.0-beta.1","name":"Beta","prerelease":true},
                {"tag_name":"v0.7.0","name":"Seven","assets":[{"name":"notes.txt"},{"name":"app.apk","browser_download_url":"https://x.test/app.apk","size":5}]}]""".toByteArray()
        )
        val stable = UpdateChannelManager.checkForUpdates("0.6.0", UpdateChannel.STABLE) as UpdateCheckResult.UpdateAvailable
        assertEquals(listOf("v0.7.0", "Seven", "https://x.test/app.apk"), listOf(stable.tagName, stable.releaseName, stable.apkUrl))
        assertEquals(5L, stable.sizeBytes)
        val nightly = UpdateChannelManager.checkForUpdates("0.6.0", UpdateChannel.NIGHTLY_BUGFIX) as UpdateCheckResult.UpdateAvailable
        // version is the tag without its leading "v".
        assertEquals("0.8.0-beta.1" to "v0.8.0-beta.1", nightly.version to nightly.tagName)
        assertTrue(nightly.isPrerelease)
        // A nightly check from the same prerelease version is up to date.
        assertTrue(UpdateChannelManager.checkForUpdates("0.8.0-beta.1", UpdateChannel.NIGHTLY_BUGFIX) is UpdateCheckResult.UpToDate)
        server.serve("/releases", "[]".toByteArray())
        // An empty release list is up to date, here with the channel argument left at its default.
        assertTrue(UpdateChannelManager.checkForUpdates("0.6.0") is UpdateCheckResult.UpToDate)
    }

    @Test
    fun githubLinksGoThroughTheCdnProxy() {
        // GitHub release download links gain the proxy prefix, while links to other hosts come
        // back unchanged.
        assertEquals(
            "https://gh-proxy.com/https://github.com/o/r/releases/download/v1/a.apk",
            UpdateChannelManager.resolveFastCdnUrl("https://github.com/o/r/releases/download/v1/a.apk")
        )
        assertEquals("https://x.test/a.apk", UpdateChannelManager.resolveFastCdnUrl("https://x.test/a.apk"))
    }
}
