/*
 * Entry activity that takes links from three sources and sends them all through routeLink: the
 * intent it was launched with, intents delivered later to the running activity, and clipboard
 * changes. Magnet and torrent links go straight to the repository as torrents. Any other kind is
 * stored as a pending shared URL, which the Compose UI reads from the same repository. The
 * repository is assigned first in onCreate because both the clipboard callback and intent handling
 * call routeLink. The monitor started in onCreate is stopped in onDestroy.
 */
package com.talsatia.downloadmanager.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talsatia.downloadmanager.browser.ClipboardLinkMonitor
import com.talsatia.downloadmanager.browser.LinkKind
import com.talsatia.downloadmanager.browser.LinkParser
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.MetaPixelTracker
import com.talsatia.downloadmanager.service.TalsaTiaDownloadService

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_SHARED_URL = "com.talsatia.downloadmanager.extra.SHARED_URL"
        const val EXTRA_SHARED_KIND = "com.talsatia.downloadmanager.extra.SHARED_KIND"
    }

    private lateinit var repository: MdmRepository
    /**
     * Kept as a field so onDestroy can stop the monitor that onCreate started.
     */
    private var clipboardMonitor: ClipboardLinkMonitor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = MdmRepository.forContext(this)

        // Start the download service; a failure to start is ignored.
        runCatching {
            startService(Intent(this, TalsaTiaDownloadService::class.java))
        }

        // Wire up clipboard auto-interception, honoured only while the setting is on.
        clipboardMonitor = ClipboardLinkMonitor(this) { parsed ->
            if (repository.uiState.value.settings.clipboardMonitor) {
                routeLink(parsed.uri, parsed.kind)
            }
        }.also { monitor ->
            runCatching { monitor.start() }
        }

        // Only on a fresh start: after a configuration change, the same intent would be handled
        // again and the app-open event recorded twice.
        if (savedInstanceState == null) {
            MetaPixelTracker.trackAppOpen()
            handleSharedIntent(intent)
        }

        setContent {
            TalsaTiaApp(repository)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the latest share.
        setIntent(intent)
        handleSharedIntent(intent)
    }

    // Reads either the explicit URL extra or, failing that, the raw text shared with the intent.
    private fun handleSharedIntent(intent: Intent?) {
        intent ?: return

        val explicitUrl = intent.getStringExtra(EXTRA_SHARED_URL)?.takeIf { it.isNotBlank() }
        if (explicitUrl != null) {
            // A missing or unknown kind name falls back to GENERIC_URL instead of throwing from
            // valueOf; for example, "FOO" yields GENERIC_URL.
            val kind = intent.getStringExtra(EXTRA_SHARED_KIND)
                ?.let { runCatching { LinkKind.valueOf(it) }.getOrNull() }
                ?: LinkKind.GENERIC_URL
            // Removing the extras stops the same URL from being routed again if this intent is
            // handled a second time.
            intent.removeExtra(EXTRA_SHARED_URL)
            intent.removeExtra(EXTRA_SHARED_KIND)
            routeLink(explicitUrl, kind)
            return
        }

        val raw = LinkParser.extractRawTextFromIntent(intent)
        // Text with no downloadable target ends handling without routing anything.
        val parsed = LinkParser.extractDownloadableTarget(raw) ?: return
        routeLink(parsed.uri, parsed.kind)
    }

    private fun routeLink(url: String, kind: LinkKind) {
        val platform = LinkParser.detectPlatformName(url)
        MetaPixelTracker.trackShareReceived(url, platform)
        // Torrent kinds are added at once and confirmed with a toast; every other kind waits in
        // the repository as a pending URL.
        when (kind) {
            LinkKind.MAGNET, LinkKind.TORRENT_FILE -> {
                repository.addTorrent(url, true)
                Toast.makeText(this, "TalsaTia: torrent added", Toast.LENGTH_SHORT).show()
            }
            else -> repository.setPendingSharedUrl(url)
        }
    }

    override fun onDestroy() {
        // runCatching keeps a failing stop from interrupting the activity's destruction.
        runCatching { clipboardMonitor?.stop() }
        super.onDestroy()
    }
}
