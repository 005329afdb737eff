/*
 * Draws a download's segment progress as one horizontal bar split into equal slots, one slot per
 * fill fraction that SegmentMapCalculator returns for the segments and the clamped thread count. A
 * label row above the bar shows the active count against that clamped count. Each slot fills from
 * its left edge in proportion to its fraction. A slot is green when its fraction is at least 0.99
 * and the primary color otherwise, drawn over the surface-variant track that the rounded Canvas
 * background provides.
 */
package com.talsatia.downloadmanager.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.SegmentUi

@Composable
fun SegmentMapBar(
    segments: List<SegmentUi>,
    threads: Int,
    activeCount: Int,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps both the label and the calculation between 1 and 128; for example, 0 threads
    // becomes 1 and 200 becomes 128.
    val maxThreads = threads.coerceIn(1, 128)

    val fractions = SegmentMapCalculator.computeSegmentFillFractions(
        segments,
        maxThreads
    )

    // Partially filled slots use the primary color, completed slots green, on a surface-variant track.
    val progressColor = MaterialTheme.colorScheme.primary
    val completedGreen = Color(0xFF00E676)
    val emptyTrack = MaterialTheme.colorScheme.surfaceVariant

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Segmented Map ($activeCount / $maxThreads threads)",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "Dynamic Halving + Slow-Shedding",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(emptyTrack)
        ) {
            // Using at least one slot avoids dividing by zero when there are no fractions; in that
            // case nothing is drawn.
            val totalSlots = fractions.size.coerceAtLeast(1)
            // For example, on a 300 px bar with 8 fractions, each slot is 37.5 px wide.
            val slotWidth = size.width / totalSlots
            val padding = 1f

            fractions.forEachIndexed { index, fraction ->
                val startX = index * slotWidth
                // One pixel at each slot's right edge is left unfilled as a gap between slots, and
                // the fill never drops below 1 px. For example, a 37.5 px slot fills at most 36.5
                // px, so a fraction of 0.5 draws 18.25 px.
                val fillWidth = (slotWidth - padding).coerceAtLeast(1f)
                val activeWidth = fillWidth * fraction

                if (activeWidth > 0f) {
                    // The 0.99 threshold means a fraction such as 0.995 already draws green.
                    val color = if (fraction >= 0.99f) completedGreen else progressColor
                    drawRect(
                        color = color,
                        topLeft = Offset(x = startX, y = 0f),
                        size = Size(width = activeWidth, height = size.height)
                    )
                }
            }
        }
    }
}
