/*
 * Serializable snapshot of one segment, with its start, current and end positions, an active flag
 * and speed; any missing JSON key decodes to its default.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SegmentUi(
    val index: Int = 0,
    val start: Long = 0L,
    val pos: Long = 0L,
    val end: Long = 0L,
    val active: Boolean = false,
    @SerialName("speed_bps")
    val speedBps: Long = 0L,
)
