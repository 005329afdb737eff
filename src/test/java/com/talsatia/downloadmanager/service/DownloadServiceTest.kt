/*
 * Checks when the download service holds its CPU wake lock and Wi-Fi lock, first end to end
 * through a running service and then against the WakeLockCoordinator.shouldHoldLocks rule on its
 * own. The end-to-end test starts a slow two-connection download and drives the Robolectric main
 * looper until the foreground notification reports it as active. It then reads the service's
 * private lock fields by reflection and waits for both locks to drop once the download completes.
 * The rule test passes download, torrent and queue lists straight to shouldHoldLocks and checks
 * which combinations keep the locks.
 */
package com.talsatia.downloadmanager.service

import android.app.Notification
import android.app.NotificationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.QueueUi
import com.talsatia.downloadmanager.core.TorrentItemUi
import com.talsatia.downloadmanager.service.WakeLockCoordinator.shouldHoldLocks
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadServiceTest : AppTestBase() {
    /**
     * Idles the main looper and sleeps in 50 ms steps until the condition holds, failing with
     * "condition not met" after 15 seconds. Idling is needed because work posted to the main
     * thread does not run under Robolectric otherwise.
     */
    private fun pollUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun locksAreHeldWhileDownloadingAndReleasedWhenIdle() {
        // The slow body keeps the transfer running long enough to observe the locks while it is
        // active.
        server.serve("/f/long.bin", ByteArray(600_000), slow = true)
        repo.addDownload("${server.url}/f/long.bin", connections = 2)
        val service = Robolectric.buildService(TalsaTiaDownloadService::class.java).create().startCommand(0, 1).get()
        // Reads a private field of the service by reflection, so renaming cpuWakeLock or wifiLock
        // in the service breaks this test.
        fun lock(name: String) = TalsaTiaDownloadService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification title is the signal that the download is active with both connections
        // running before the locks are checked.
        pollUntil {
            notifications.getNotification(TalsaTiaDownloadService.NOTIFICATION_ID)
                ?.extras?.getString(Notification.EXTRA_TITLE) == "Downloading (1 active • 2 threads)"
        }
        assertTrue((lock("cpuWakeLock") as PowerManager.WakeLock).isHeld)
        assertTrue((lock("wifiLock") as WifiManager.WifiLock).isHeld)
        pollUntil { repo.uiState.value.downloads.single().status == "Completed" }
        // Release is polled rather than asserted at once, since dropping the locks can trail the
        // status change to "Completed".
        pollUntil { !(lock("cpuWakeLock") as PowerManager.WakeLock).isHeld }
        assertFalse((lock("wifiLock") as WifiManager.WifiLock).isHeld)
    }

    @Test
    fun lockRules() {
        // A queued item counts only when a running queue lists its id; a stopped queue, or a
        // running queue that holds only id 2, gives false.
        val queued = DownloadItemUi(id = 1, status = "Queued")
        assertTrue(shouldHoldLocks(listOf(queued), emptyList(), listOf(QueueUi("Main", running = true, downloadIds = listOf(1)))))
        assertFalse(shouldHoldLocks(listOf(queued), emptyList(), listOf(QueueUi("Main", running = false, downloadIds = listOf(1)))))
        assertFalse(shouldHoldLocks(listOf(queued), emptyList(), listOf(QueueUi("Main", running = true, downloadIds = listOf(2)))))
        // A merging download and a seeding torrent each keep the locks without any queue.
        assertTrue(shouldHoldLocks(listOf(DownloadItemUi(status = "Merging")), emptyList(), emptyList()))
        assertTrue(shouldHoldLocks(emptyList(), listOf(TorrentItemUi(status = "Seeding")), emptyList()))
        // A completed download, a download whose status is lowercase "downloading" and a paused
        // torrent together must not keep the locks.
        assertFalse(
            shouldHoldLocks(
                listOf(DownloadItemUi(status = "Completed"), DownloadItemUi(status = "downloading")),
                listOf(TorrentItemUi(status = "Paused")),
                emptyList()
            )
        )
    }
}
