package com.talsatia.downloadmanager.browser

import android.content.Intent
import java.util.Locale

/**
 * TalsaTia's link recognizer: takes a shared string (e.g. from a
 * browser's "Share" menu, or a clipboard copy), finds the first
 * recognizable link in it and classifies it.
 */
object LinkParser {

    private val magnetRegex = Regex("magnet:\\?[^\\s\"'<>]+", RegexOption.IGNORE_CASE)

    private val urlRegex = Regex(
        "(?:https?|ftp)://[^\\s<>]+",
        RegexOption.IGNORE_CASE,
    )

    private val directExtensions = setOf(
        "mp4", "mkv", "webm", "avi", "mov", "flv", "wmv", "m4v", "3gp", "ts",
        "mp3", "m4a", "wav", "aac", "ogg", "flac", "opus", "wma", "zip", "rar",
        "7z", "tar", "gz", "bz2", "xz", "tgz", "pdf", "doc", "docx", "xls",
        "xlsx", "ppt", "pptx", "txt", "epub", "apk", "exe", "msi", "dmg", "iso",
    )

    private val videoDomains = listOf(
        "youtube.com", "youtu.be", "vimeo.com", "dailymotion.com", "twitch.tv",
        "tiktok.com", "twitter.com", "//x.com", "instagram.com", "instagr.am",
        "facebook.com", "fb.watch", "fb.com", "reddit.com", "threads.net",
    )

    fun extractFirstUrl(rawText: String?): String? {
        if (rawText.isNullOrBlank()) return null
        return urlRegex.find(rawText)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')
    }

    /**
     * Pulls the most-likely textual payload out of an Intent: EXTRA_TEXT,
     * then the items of its ClipData, then EXTRA_SUBJECT, then its data URI.
     */
    fun extractRawTextFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }?.let { return it }
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }?.let { return it }

        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                val item = clip.getItemAt(i)
                val text = item.text?.toString() ?: item.uri?.toString()
                if (!text.isNullOrBlank()) return text
            }
        }

        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() }?.let { return it }
        intent.dataString?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    /** Display name of the platform a URL belongs to. */
    fun detectPlatformName(url: String): String {
        val lower = url.lowercase(Locale.ROOT)
        return when {
            lower.contains("youtube.com") || lower.contains("youtu.be") -> "YouTube"
            lower.contains("tiktok.com") -> "TikTok"
            lower.contains("instagram.com") || lower.contains("instagr.am") -> "Instagram"
            lower.contains("facebook.com") || lower.contains("fb.watch") || lower.contains("fb.com") -> "Facebook"
            lower.contains("twitter.com") || lower.contains("//x.com") -> "X"
            lower.contains("vimeo.com") -> "Vimeo"
            lower.contains("reddit.com") -> "Reddit"
            lower.startsWith("magnet:") -> "BitTorrent"
            else -> "Direct"
        }
    }

    /**
     * Classifies the first link in the text and extracts a best-effort
     * suggested filename (the last path segment, with any query stripped).
     * A suggested name of null means none could be derived.
     */
    fun extractDownloadableTarget(rawText: String?): ParsedLinkTarget? {
        if (rawText.isNullOrBlank()) return null

        magnetRegex.find(rawText)?.let { m ->
            val uri = m.value
            val nameHint = uri.substringAfter("dn=", missingDelimiterValue = "")
                .substringBefore("&")
                .takeIf { it.isNotBlank() }
            return ParsedLinkTarget(
                uri = uri,
                kind = LinkKind.MAGNET,
                suggestedName = nameHint,
            )
        }

        val explicitUrl = urlRegex.find(rawText)?.value ?: return null
        val url = explicitUrl.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')
        val lower = url.lowercase()

        // The query/fragment is stripped only for classification (extension
        // and name), never from the URI that is returned.
        val pathOnly = lower.substringBefore('?').substringBefore('#')
        val ext = pathOnly.substringAfterLast('.', missingDelimiterValue = "")

        if (ext == "torrent") {
            return ParsedLinkTarget(
                uri = url,
                kind = LinkKind.TORRENT_FILE,
                suggestedName = url.substringBefore('?').substringAfterLast('/'),
            )
        }

        if (videoDomains.any { lower.contains(it) }) {
            return ParsedLinkTarget(uri = url, kind = LinkKind.VIDEO_STREAM_PAGE)
        }

        val isDirectFile = ext in directExtensions ||
            lower.contains("drive.google.com") ||
            lower.contains("mediafire.com")

        return ParsedLinkTarget(
            uri = url,
            kind = if (isDirectFile) LinkKind.DIRECT_FILE else LinkKind.GENERIC_URL,
            suggestedName = if (isDirectFile) url.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() } else null,
        )
    }

    /**
     * Decides whether a request looks like a file to save rather than a page
     * to render, from an optional MIME type and, failing that, from the
     * link's classification by [extractDownloadableTarget].
     */
    fun isLikelyDirectDownload(url: String, mimeType: String? = null): Boolean {
        // Any declared type other than text/html or text/plain counts as a download;
        // otherwise the link's kind decides.
        if (mimeType != null && !mimeType.startsWith("text/html") && !mimeType.startsWith("text/plain")) {
            return true
        }
        val target = extractDownloadableTarget(url) ?: return false
        return target.kind == LinkKind.DIRECT_FILE ||
            target.kind == LinkKind.TORRENT_FILE ||
            target.kind == LinkKind.MAGNET
    }
}
