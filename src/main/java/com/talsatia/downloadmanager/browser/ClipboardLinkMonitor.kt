package com.talsatia.downloadmanager.browser

import android.content.ClipboardManager
import android.content.Context

/**
 * Watches the system clipboard and reports each newly copied downloadable
 * link to [onTargetDetected].
 */
class ClipboardLinkMonitor(
    context: Context,
    private val onTargetDetected: (ParsedLinkTarget) -> Unit,
) {
    private val clipboard =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // A clip whose link equals the last reported one is ignored, so the
    // same link is not reported twice in a row.
    private var lastObservedUri: String? = null

    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = clipboard.primaryClip ?: return@OnPrimaryClipChangedListener
        if (clip.itemCount <= 0) return@OnPrimaryClipChangedListener
        val text = clip.getItemAt(0)?.coerceToText(context)?.toString()
        val parsed = LinkParser.extractDownloadableTarget(text) ?: return@OnPrimaryClipChangedListener
        if (parsed.uri == lastObservedUri) return@OnPrimaryClipChangedListener
        lastObservedUri = parsed.uri
        onTargetDetected(parsed)
    }

    fun start() {
        clipboard.addPrimaryClipChangedListener(listener)
    }

    fun stop() {
        clipboard.removePrimaryClipChangedListener(listener)
    }
}
