/*
 * Shows one download's details in a modal bottom sheet: a status line, the SegmentMapBar, a
 * height-bounded list of per-segment rows and the action buttons. The sheet holds only the
 * delete-file checkbox and reports every action through callbacks. As on the download cards, the
 * status string decides which buttons appear.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.ui.components.SegmentMapBar

/**
 * Bottom sheet with a download's segment map, one row per connection segment, and its
 * pause/resume, retry and cancel actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgressInspectorSheet(
    item: DownloadItemUi,
    onDismiss: () -> Unit,
    onTogglePause: () -> Unit,
    onRetry: () -> Unit,
    onCancel: (deleteFile: Boolean) -> Unit
) {
    // Not keyed on item, so the checkbox keeps its value while the sheet stays composed, even if a
    // different item is passed in. It starts unchecked each time the sheet enters composition.
    var deleteFile by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "${item.status} • ${formatBytes(item.downloadedBytes)} / ${formatBytes(item.totalBytes)} • ${formatSpeed(item.speedBps)}",
                style = MaterialTheme.typography.bodySmall
            )
            SegmentMapBar(item.segments, item.maxConnections, item.activeConnections)
            LazyColumn(
                modifier = Modifier.heightIn(max = 260.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // One row per entry in item.segments, each given the list, the item and its index.
                items(item.segments.size) { index ->
                    SegmentRowContent(item.segments, item, index)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same rule as the cards: Pause/Resume shows for any status but Completed or
                // Failed, and reads Pause only while Downloading.
                if (item.status != "Completed" && item.status != "Failed") {
                    Button(onClick = onTogglePause) { Text(if (item.status == "Downloading") "Pause" else "Resume") }
                }
                if (item.status == "Failed") {
                    Button(onClick = onRetry) { Text("Retry") }
                }
                // Cancel shows for every status and passes the checkbox value read at click time.
                // The sheet does not close itself, so dismissing is left to the caller.
                OutlinedButton(onClick = { onCancel(deleteFile) }) { Text("Cancel Download") }
            }
            // The checkbox sits below the buttons but only affects Cancel.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = deleteFile, onCheckedChange = { deleteFile = it })
                Text("Delete the file too")
            }
        }
    }
}
