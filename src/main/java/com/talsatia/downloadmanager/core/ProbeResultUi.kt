/*
 * Holds a probe outcome as a serializable data class; every property has a default, so decoding
 * accepts input with keys left out.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties map to snake_case keys through SerialName, and error stays null unless set.
 */
@Serializable
data class ProbeResultUi(
    val ok: Boolean = false,
    val platform: String = "Direct",
    val title: String = "",
    val author: String = "",
    @SerialName("watermark_free") val watermarkFree: Boolean = false,
    @SerialName("extractor_version") val extractorVersion: String = "",
    val streams: List<ProbedStreamUi> = emptyList(),
    val error: String? = null
)
