/*
 * Holds one immutable snapshot of download-manager state (speeds, threads, wake lock, free disk,
 * item lists and settings) that kotlinx.serialization reads and writes as one object.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Annotated fields use snake_case keys and the rest use their property names; because every field
 * has a default, input may omit any key, and an empty object decodes to the defaults.
 */
@Serializable
data class MdmUiState(
    @SerialName("total_down_speed_bps") val totalDownSpeedBps: Long = 0,
    @SerialName("total_up_speed_bps") val totalUpSpeedBps: Long = 0,
    @SerialName("active_threads_total") val activeThreadsTotal: Int = 0,
    @SerialName("wake_lock_active") val wakeLockActive: Boolean = false,
    @SerialName("free_disk_bytes") val freeDiskBytes: Long = 68_719_476_736L,
    val categories: List<String> = listOf(
        "All", "General", "Video", "Music", "Compressed", "Documents", "Programs"
    ),
    val downloads: List<DownloadItemUi> = emptyList(),
    val torrents: List<TorrentItemUi> = emptyList(),
    val queues: List<QueueUi> = emptyList(),
    @SerialName("rss_feeds") val rssFeeds: List<RssFeedRuleUi> = emptyList(),
    val settings: SettingsUi = SettingsUi(),
    @SerialName("is_downloading") val isDownloading: Boolean = false,
)
