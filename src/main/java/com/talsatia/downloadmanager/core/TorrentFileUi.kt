/*
 * Serializable entry for one torrent file, with its name, total and downloaded sizes, and a
 * selection flag that defaults to true when absent.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TorrentFileUi(
    val index: Int = 0,
    val name: String = "",
    @SerialName("size_bytes")
    val sizeBytes: Long = 0L,
    @SerialName("downloaded_bytes")
    val downloadedBytes: Long = 0L,
    val selected: Boolean = true,
)
