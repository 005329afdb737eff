/*
 * Holds one download's state as a serializable record whose multi-word fields use snake_case JSON
 * keys, with progress derived from the byte counts rather than stored.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, taking that default.
 */
@Serializable
data class DownloadItemUi(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",
    val category: String = "General",
    val queue: String = "Main",
    @SerialName("save_path") val savePath: String = "",
    @SerialName("total_bytes") val totalBytes: Long = 0,
    @SerialName("downloaded_bytes") val downloadedBytes: Long = 0,
    @SerialName("speed_bps") val speedBps: Long = 0,
    @SerialName("eta_seconds") val etaSeconds: Long? = null,
    val status: String = "Queued",
    val resumable: Boolean = true,
    @SerialName("active_connections") val activeConnections: Int = 0,
    @SerialName("max_connections") val maxConnections: Int = 32,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    @SerialName("checksum_expected") val checksumExpected: String? = null,
    @SerialName("checksum_verified") val checksumVerified: Boolean? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    val segments: List<SegmentUi> = emptyList()
) {
    /**
     * A total of zero or less gives 0; otherwise the ratio is clamped, so 25 of 100 bytes gives
     * 0.25 and 150 of 100 gives 1.0. As a getter with no backing field, it is not serialized.
     */
    val progressFraction: Float get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
}
