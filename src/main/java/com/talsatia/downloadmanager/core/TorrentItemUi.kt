/*
 * Holds a serializable snapshot of one torrent for display: byte totals, speeds, ratio, status,
 * peer and seed counts, and nested file, peer, tracker and piece lists, with snake_case wire names
 * mapped to camelCase properties.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field; a
 * missing status becomes "Downloading", missing counts become zero and missing lists become empty.
 */
@Serializable
data class TorrentItemUi(
    val id: Long = 0,
    val name: String = "",
    @SerialName("info_hash") val infoHash: String = "",
    @SerialName("magnet_or_source") val magnetOrSource: String = "",
    @SerialName("total_bytes") val totalBytes: Long = 0,
    @SerialName("downloaded_bytes") val downloadedBytes: Long = 0,
    @SerialName("uploaded_bytes") val uploadedBytes: Long = 0,
    @SerialName("down_speed_bps") val downSpeedBps: Long = 0,
    @SerialName("up_speed_bps") val upSpeedBps: Long = 0,
    val ratio: Float = 0f,
    val status: String = "Downloading",
    val sequential: Boolean = false,
    @SerialName("peers_connected") val peersConnected: Int = 0,
    @SerialName("seeds_connected") val seedsConnected: Int = 0,
    val files: List<TorrentFileUi> = emptyList(),
    val peers: List<TorrentPeerUi> = emptyList(),
    val trackers: List<String> = emptyList(),
    @SerialName("pieces_bitmap") val piecesBitmap: List<Int> = emptyList()
)
