/*
 * Decides whether CPU and Wi-Fi wake locks should be held by matching download, torrent and queue
 * statuses against fixed status-name sets.
 */
package com.talsatia.downloadmanager.service

import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.QueueUi
import com.talsatia.downloadmanager.core.TorrentItemUi

object WakeLockCoordinator {
    const val CPU_WAKE_LOCK_TAG = "TalsaTia::DownloadWakeLock"
    const val WIFI_WAKE_LOCK_TAG = "TalsaTia::DownloadWifiLock"

    private val activeDownloadStates = setOf("Probing", "Downloading", "Verifying", "Merging", "Completing")
    /**
     * Queued counts only for downloads in a running queue, so a lone queued download never keeps
     * the locks held.
     */
    private val queuedOrActiveDownloadStates = activeDownloadStates + "Queued"
    private val activeTorrentStates = setOf("Metadata", "Downloading", "Seeding")

    fun shouldHoldLocks(
        downloads: List<DownloadItemUi>,
        torrents: List<TorrentItemUi>,
        queues: List<QueueUi>,
    ): Boolean {
        val activeDownload = downloads.any { it.status in activeDownloadStates }
        val activeTorrent = torrents.any { it.status in activeTorrentStates }
        // A running queue counts only if one of its member downloads, matched by id, is queued or
        // active.
        val runningQueueHasWork = queues.any { queue ->
            queue.running &&
                queue.downloadIds.isNotEmpty() &&
                downloads.any { download -> download.id in queue.downloadIds && download.status in queuedOrActiveDownloadStates }
        }
        return activeDownload || activeTorrent || runningQueueHasWork
    }
}
