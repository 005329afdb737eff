package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One probed stream option together with its download metadata.
 */
@Serializable
data class ProbedStreamUi(
    val itag: Int = 0,
    val label: String = "",
    val quality: String = "",
    @SerialName("format_kind")
    val formatKind: String = "video",
    @SerialName("bitrate_kbps")
    val bitrateKbps: Int = 0,
    @SerialName("watermark_free")
    val watermarkFree: Boolean = true,
    val ext: String = "mp4",
    val category: String = "Video",
    @SerialName("file_name")
    val fileName: String = "",
    @SerialName("size_bytes")
    val sizeBytes: Long = 0L,
    val url: String = "",
    @SerialName("user_agent")
    val userAgent: String = "",
)
