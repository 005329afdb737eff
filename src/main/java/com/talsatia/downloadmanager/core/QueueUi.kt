package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A download queue and its schedule; downloadIds are the ids of the downloads it holds.
 */
@Serializable
data class QueueUi(
    val name: String = "",
    val running: Boolean = false,
    @SerialName("max_concurrent") val maxConcurrent: Int = 1,
    @SerialName("schedule_start") val scheduleStart: String? = null,
    @SerialName("schedule_end") val scheduleEnd: String? = null,
    @SerialName("schedule_days") val scheduleDays: List<Int> = emptyList(),
    @SerialName("shutdown_on_complete") val shutdownOnComplete: Boolean = false,
    @SerialName("download_ids") val downloadIds: List<Long> = emptyList(),
)
