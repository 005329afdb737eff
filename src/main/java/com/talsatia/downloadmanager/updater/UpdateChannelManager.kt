/*
 * Checks a GitHub releases list for a newer APK and opens a chosen APK link in an external app.
 * checkForUpdates fetches the list on the IO dispatcher and turns each non-draft release into a
 * GithubReleaseDto. It then picks one release for the requested channel, compares its tag with the
 * local version through compareSemver and wraps the outcome in an UpdateCheckResult.
 * isUpdateAvailable makes a similar yes/no decision for a single already-built DTO, and
 * startApkDownload passes a URL through resolveFastCdnUrl before handing it to the system. The
 * object keeps no mutable state, so calls can happen in any order.
 */
package com.talsatia.downloadmanager.updater

import com.talsatia.downloadmanager.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Dual update channel manager for TalsaTia Android.
 *
 * Channels:
 *   - STABLE           → Latest non-prerelease GitHub release
 *   - NIGHTLY_BUGFIX   → Latest build, including pre-releases
 */
object UpdateChannelManager {

    // ── Constants ─────────────────────────────────────────────────────────────
    const val GITHUB_RELEASES_API = "https://api.github.com/repos/example-owner/talsatia-android/releases"

    // ── Download Helper ────────────────────────────────────────────────────────

    /**
     * Open the APK URL with an external viewer, routed through a CDN proxy
     * when it points at GitHub.
     */
    fun startApkDownload(context: android.content.Context, apkUrl: String) {
        // A blank URL is replaced by DEFAULT_FALLBACK_APK, which already begins with the proxy
        // host, so resolveFastCdnUrl returns it unchanged.
        val actualUrl = resolveFastCdnUrl(apkUrl.ifBlank { DEFAULT_FALLBACK_APK })
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(actualUrl))
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so callers may pass an application context.
        intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Prefix GitHub URLs with a CDN mirror proxy.
     */
    fun resolveFastCdnUrl(url: String): String {
        // The match is on the exact https github.com prefix; any other URL is returned as it is,
        // including http links and links that already go through the proxy.
        return if (url.startsWith("https://github.com/")) {
            "https://gh-proxy.com/$url"
        } else {
            url
        }
    }

    // Default fallback APK, used when no download URL is given.
    const val DEFAULT_FALLBACK_APK =
        "https://gh-proxy.com/https://github.com/example-owner/talsatia-android/releases/download/v0.6.0/TalsaTia-v0.6.0-arm64.apk"

    // ── Check for new APK on GitHub Releases ──────────────────────────────────

    /**
     * Check GitHub Releases for a new APK according to the given channel.
     */
    suspend fun checkForUpdates(
        currentVersion: String = BuildConfig.VERSION_NAME,
        channel: UpdateChannel = UpdateChannel.STABLE
    ): UpdateCheckResult = withContext(Dispatchers.IO) {

        try {
            // A JVM system property, when set, replaces the default releases endpoint.
            val url = URL(System.getProperty("talsatia.releases.api", GITHUB_RELEASES_API))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("User-Agent", "TalsaTia-Android-Updater/${BuildConfig.VERSION_NAME}")
            conn.setRequestProperty("Accept", "application/vnd.github.v3+json")
            conn.instanceFollowRedirects = true

            val responseCode = conn.responseCode
            // Any status other than 200 becomes an Error carrying the code, with no attempt to
            // parse a body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext UpdateCheckResult.Error("GitHub API returned HTTP $responseCode")
            }

            // The whole body is read into memory; a body that is not a JSON array throws and ends
            // up in the catch below as an Error.
            val json = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })

            // An empty release list counts as up to date and is stamped with the local time.
            if (json.length() == 0) {
                return@withContext UpdateCheckResult.UpToDate(
                    currentVersion,
                    currentTimeStr()
                )
            }

            // Parse releases into DTOs
            val releases = mutableListOf<GithubReleaseDto>()
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                // Draft releases are left out, so they can never be offered on either channel.
                if (obj.optBoolean("draft", false)) continue

                val tag = obj.optString("tag_name", "")
                val name = obj.optString("name", tag)
                val isPrerelease = obj.optBoolean("prerelease", false)
                val body = obj.optString("body", "")
                val publishedAt = obj.optString("published_at", "")

                // Find APK asset in this release
                var apkUrl = ""
                var apkSize = 0L
                val assets = obj.optJSONArray("assets")
                if (assets != null) {
                    for (j in 0 until assets.length()) {
                        val asset = assets.getJSONObject(j)
                        val assetName = asset.optString("name", "")
                        // The first asset whose name ends in ".apk", ignoring case, is taken and
                        // later APK assets are ignored; a missing size stays 0.
                        if (assetName.endsWith(".apk", ignoreCase = true)) {
                            apkUrl = asset.optString("browser_download_url", "")
                            apkSize = asset.optLong("size", 0)
                            break
                        }
                    }
                }

                // With no APK asset, a download URL is built from the tag; if the tag is blank
                // too, the URL stays empty and startApkDownload would fall back to the default
                // APK.
                if (apkUrl.isBlank()) {
                    if (tag.isNotBlank()) {
                        apkUrl = "https://github.com/example-owner/talsatia-android/releases/download/$tag/TalsaTia-${tag}-arm64.apk"
                    }
                }

                // upstreamCommit is always empty for DTOs built here, so the NIGHTLY_BUGFIX branch
                // of isUpdateAvailable returns false for them.
                releases.add(
                    GithubReleaseDto(
                        tagName = tag,
                        name = name,
                        prerelease = isPrerelease,
                        upstreamCommit = "",
                        apkDownloadUrl = apkUrl,
                        releaseNotes = body,
                        sizeBytes = apkSize,
                        publishedAt = publishedAt
                    )
                )
            }

            // Both branches take the first matching entry, so the result depends on the order in
            // which the API lists releases.
            when (channel) {
                UpdateChannel.STABLE -> {
                    val stable = releases.firstOrNull { !it.prerelease }
                        ?: return@withContext UpdateCheckResult.UpToDate(
                            currentVersion,
                            currentTimeStr()
                        )

                    // Stripping "v" lets tag "v1.2.10" compare with "1.2.9" as [1,2,10] against
                    // [1,2,9], which is positive, so an update is reported.
                    val remoteClean = stable.tagName.removePrefix("v").trim()
                    val localClean = currentVersion.removePrefix("v").trim()

                    if (compareSemver(remoteClean, localClean) > 0) {
                        return@withContext UpdateCheckResult.UpdateAvailable(
                            version = remoteClean,
                            tagName = stable.tagName,
                            releaseName = stable.name,
                            apkUrl = stable.apkDownloadUrl,
                            releaseNotes = stable.releaseNotes,
                            sizeBytes = stable.sizeBytes,
                            isPrerelease = false
                        )
                    }
                    return@withContext UpdateCheckResult.UpToDate(
                        currentVersion,
                        currentTimeStr()
                    )
                }

                UpdateChannel.NIGHTLY_BUGFIX -> {
                    // The first prerelease or the release tagged "nightly" is preferred, and
                    // otherwise the first release of any kind. A "nightly" tag yields no numbers
                    // and compares as all zeros, so it never beats a version that contains a
                    // non-zero number.
                    val target = releases.firstOrNull { it.prerelease || it.tagName == "nightly" }
                        ?: releases.firstOrNull()

                    // isPrerelease is reported as true even when the fallback picked a regular
                    // release.
                    if (target != null && compareSemver(target.tagName, currentVersion) > 0) {
                        return@withContext UpdateCheckResult.UpdateAvailable(
                            version = target.tagName.removePrefix("v").trim(),
                            tagName = target.tagName,
                            releaseName = target.name,
                            apkUrl = target.apkDownloadUrl,
                            releaseNotes = target.releaseNotes,
                            sizeBytes = target.sizeBytes,
                            isPrerelease = true
                        )
                    }
                    return@withContext UpdateCheckResult.UpToDate(
                        currentVersion,
                        currentTimeStr()
                    )
                }
            }
        } catch (e: Exception) {
            // IO failures, timeouts, bad URLs and JSON errors all become an Error; a null message
            // gets the generic text.
            UpdateCheckResult.Error(e.message ?: "Network error while checking updates")
        }
    }

    /**
     * Returns true if the update is available for the given channel.
     *
     * For NIGHTLY_BUGFIX: only proposes an update when the release's upstream
     * commit SHA is set and differs from the current one.
     */
    fun isUpdateAvailable(
        currentVersion: String,
        currentUpstreamSha: String,
        release: GithubReleaseDto,
        channel: UpdateChannel
    ): Boolean {
        return when (channel) {
            UpdateChannel.STABLE -> {
                if (release.prerelease) return false
                val localClean = currentVersion.removePrefix("v").trim()
                compareSemver(
                    release.tagName.removePrefix("v").trim(),
                    localClean
                ) > 0
            }
            UpdateChannel.NIGHTLY_BUGFIX -> {
                // SHAs are trimmed and compared case-insensitively; an empty remote SHA never
                // proposes an update, and currentVersion plays no part in this branch.
                val cur = currentUpstreamSha.trim().lowercase()
                val rem = release.upstreamCommit.trim().lowercase()
                rem.isNotEmpty() && rem != cur
            }
        }
    }

    // ── Semver comparison ─────────────────────────────────────────────────────

    /**
     * Compare two versions part by part, treating missing parts as 0.
     * Returns negative if a < b, 0 if equal, positive if a > b.
     */
    fun compareSemver(a: String, b: String): Int {
        // Splitting on 'v', '.' and '-' drops any piece that is not an integer. "1.2.0-beta3"
        // gives [1,2,0], "1.2.0-rc-1" gives [1,2,0,1], and numbers too large for an Int are
        // dropped.
        val aParts = a.split('v', '.', '-').mapNotNull { it.toIntOrNull() }
        val bParts = b.split('v', '.', '-').mapNotNull { it.toIntOrNull() }
        val len = maxOf(aParts.size, bParts.size)
        for (i in 0 until len) {
            // Missing parts count as 0, so "1.2" equals "1.2.0", and a string with no numbers
            // equals "0".
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    private fun currentTimeStr(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this runs on IO threads.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        return sdf.format(java.util.Date())
    }
}
