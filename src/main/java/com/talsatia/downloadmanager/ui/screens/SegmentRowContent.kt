/*
 * Renders one segment of a download as a row, with the connection label on the left and a speed or
 * state label on the right. The right label is picked by a fixed fallback order: active, finished,
 * connecting, then the item's own status.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.SegmentUi

// One row per connection segment in the progress inspector list.
@Composable
fun LazyItemScope.SegmentRowContent(items: List<SegmentUi>, item: DownloadItemUi, index: Int) {
            // index must lie within items, or this read throws IndexOutOfBoundsException.
            val seg = items[index]
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An end of zero or less counts as an unknown range, so index 0 with end 0 shows
                // "Conn #1 [Awaiting range probe]".
                val connLabel = if (seg.end > 0) {
                     "Conn #${seg.index + 1} [${formatBytes(seg.pos)} → ${formatBytes(seg.end)}]"
                } else {
                     "Conn #${seg.index + 1} [Awaiting range probe]"
                }

                Text(
                    text = connLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Active is checked first, so an active segment shows its speed even if pos has
                // reached end. Finished needs a known end, so pos 500 with end 500 shows
                // "Finished".
                val label = if(seg.active) {
                    formatSpeed(seg.speedBps)
                } else if (seg.end > 0 && seg.pos >= seg.end) {
                    "Finished"
                } else if (item.status == "Downloading") {
                    "Connecting..."
                } else {
                    // Any other status is shown as it is for an inactive, unfinished segment.
                    item.status
                }

                // The active flag also picks the label, so speed text is always bold primary and
                // every other label is normal outline.
                Text(
                    text = label,
                    color = if(seg.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    fontWeight = if(seg.active) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
