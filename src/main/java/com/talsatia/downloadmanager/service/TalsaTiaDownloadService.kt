/*
 * Keeps transfers alive in a foreground service while the shared repository reports activity that
 * needs it. It watches the repository's UI state and passes each emission to syncWithState.
 * syncWithState asks WakeLockCoordinator whether locks are needed. If they are, it holds a partial
 * CPU wake lock and a high-performance Wi-Fi lock and refreshes a throttled status notification;
 * if not, it releases both. Locks are created lazily, reused across cycles and released again in
 * onDestroy.
 */
package com.talsatia.downloadmanager.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.MdmUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TalsaTiaDownloadService : Service() {
    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "talsatia_transfers"
    }

    /**
     * Main dispatcher keeps state collection on the main thread, where onStartCommand also runs,
     * so the lock fields and throttle fields need no synchronization; SupervisorJob keeps a
     * failing child from cancelling the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var cpuWakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * -1 can never equal a real count, so the first sync after start or after a release redraws
     * the notification.
     */
    private var lastActiveCount = -1
    private var lastNotifyTimeMs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
        serviceScope.launch {
            MdmRepository.shared.uiState.collectLatest { state ->
                syncWithState(state)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NOTIFICATION_ID,
            buildNotification(
                "TalsaTia 128-Thread Engine Ready",
                "Monitoring downloads & queues"
            )
        )
        // Applies the current state right away rather than waiting for the next emission, so the
        // locks match it as soon as the service starts.
        syncWithState(MdmRepository.shared.uiState.value)
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY
    }

    fun syncWithState(state: MdmUiState) {
        if (WakeLockCoordinator.shouldHoldLocks(state.downloads, state.torrents, state.queues)) {
            acquireLocks()
            // Only the exact status "Downloading" counts; for example 2 downloads plus 1 torrent
            // gives activeCount 3.
            val activeDls = state.downloads.count { it.status == "Downloading" }
            val activeTor = state.torrents.count { it.status == "Downloading" }
            val activeCount = activeDls + activeTor

            // Refresh the notification when the active count changes, at most once a second otherwise
            val now = System.currentTimeMillis()
            if (activeCount != lastActiveCount || now - lastNotifyTimeMs >= 1000) {
                lastNotifyTimeMs = now
                lastActiveCount = activeCount
                // Divides by one million, so 2,500,000 gives "2.5 MB/s"; the decimal separator
                // follows the default locale.
                val speedStr = "%.1f MB/s".format(state.totalDownSpeedBps / 1000000.0)
                val notif = buildNotification(
                    "Downloading ($activeCount active • ${state.activeThreadsTotal} threads)",
                    "$speedStr • WakeLock & High-Perf Wi-Fi Lock active"
                )
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.notify(NOTIFICATION_ID, notif)
            }
        } else {
            releaseLocks()
            // Reset so the next active phase redraws immediately, whatever the throttle time.
            lastActiveCount = -1
        }
    }

    private fun acquireLocks() {
        // Create the CPU wake lock on first use, then acquire it if not held
        if (cpuWakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // With reference counting off, one release frees the lock however many acquires came
            // before.
            cpuWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WakeLockCoordinator.CPU_WAKE_LOCK_TAG
            ).apply { setReferenceCounted(false) }
        }
        if (cpuWakeLock?.isHeld == false) {
            // Held for at most 6 hours
            cpuWakeLock?.acquire(6 * 60 * 60 * 1000L)
        }

        // Acquire high-performance Wi-Fi Lock
        if (wifiLock == null) {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                WakeLockCoordinator.WIFI_WAKE_LOCK_TAG
            ).apply { setReferenceCounted(false) }
        }
        if (wifiLock?.isHeld == false) {
            wifiLock?.acquire()
        }
    }

    private fun releaseLocks() {
        // Each lock is released only if held; the objects stay for reuse by the next acquireLocks.
        if (cpuWakeLock?.isHeld == true) {
            cpuWakeLock?.release()
        }
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
        }
    }

    override fun onDestroy() {
        // The scope is cancelled before release so no later emission can acquire the locks again.
        serviceScope.cancel()
        releaseLocks()
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "TalsaTia Active Transfers",
            NotificationManager.IMPORTANCE_LOW
        )
        // IMPORTANCE_LOW shows the channel without sound; calling this again with the same id does
        // not create a duplicate.
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(title: String, text: String): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
    }
}
