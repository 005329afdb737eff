/*
 * Serializable row of per-peer torrent data, decoding snake_case speed and progress keys and
 * defaulting each missing field.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TorrentPeerUi(
    val addr: String = "",
    val client: String = "",
    @SerialName("down_speed_bps") val downSpeedBps: Long = 0L,
    @SerialName("up_speed_bps") val upSpeedBps: Long = 0L,
    @SerialName("progress_pct") val progressPct: Float = 0.0f
)
