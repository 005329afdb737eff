package com.talsatia.downloadmanager.ui.components

import com.talsatia.downloadmanager.core.SegmentUi

object SegmentMapCalculator {

    /** Fill fraction (0..1) for each connection slot, one entry per slot up to the clamped connection count. */
    fun computeSegmentFillFractions(
        segments: List<SegmentUi>,
        maxConnections: Int
    ): List<Float> {
        val cap = maxConnections.coerceIn(1, 128)
        if (segments.isEmpty()) {
            return List(cap) { 0f }
        }
        return List(cap) { idx ->
            val s = segments.getOrNull(idx)
            if (s == null) {
                0f
            } else {
                // Clamped to 1 so zero-length or reversed segments avoid division by zero.
                val span = (s.end - s.start).coerceAtLeast(1L)
                // For example, start 100, end 300, pos 150 gives 50/200 = 0.25.
                val progressed = (s.pos - s.start).coerceIn(0L, span)
                (progressed.toFloat() / span.toFloat()).coerceIn(0f, 1f)
            }
        }
    }
}
