package com.talsatia.downloadmanager.browser

import com.talsatia.downloadmanager.core.MdmNative
import com.talsatia.downloadmanager.core.MdmRepository
import org.json.JSONObject

/**
 * Parses shared text and, when it holds a downloadable link, initializes
 * the native engine and queues the link:
 *   - magnet / .torrent → add_torrent
 *   - anything else     → add_download
 *
 * Returns the [ParsedLinkTarget], or null when no link was found, the engine did not
 * initialize or it did not answer ok.
 */
object LinkCatcherDispatcher {

    fun dispatchSharedText(
        rawText: String?,
        dataDir: String = "/storage/emulated/0/Download/TalsaTia/.data",
        downloadsDir: String = MdmRepository.DEFAULT_DOWNLOADS_DIR,
        initFn: (String, String) -> Boolean = MdmNative::safeInit,
        executeFn: (String) -> String = MdmNative::safeExecuteCommand,
    ): ParsedLinkTarget? {
        val target = LinkParser.extractDownloadableTarget(rawText) ?: return null
        if (!initFn(dataDir, downloadsDir)) return null
        val reply = when (target.kind) {
            LinkKind.MAGNET, LinkKind.TORRENT_FILE -> {
                val escaped = target.uri.replace("\\", "\\\\").replace("\"", "\\\"")
                executeFn(
                    """{"op":"add_torrent","source":"$escaped","sequential":true}""",
                )
            }
            else -> {
                val escaped = target.uri.replace("\\", "\\\\").replace("\"", "\\\"")
                executeFn(
                    """{"op":"add_download","url":"$escaped","connections":128}""",
                )
            }
        }
        return target.takeIf { runCatching { JSONObject(reply).optBoolean("ok") }.getOrDefault(false) }
    }
}
