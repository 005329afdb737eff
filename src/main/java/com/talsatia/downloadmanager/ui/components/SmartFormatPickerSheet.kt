/*
 * Runs a one-off probe of a link and shows the result in a modal bottom sheet. While the probe is
 * pending a spinner shows, and a failed probe shows its error. A good probe lists its streams as
 * StreamOptionCard rows that all share one selection state, followed by a row of connection-count
 * chips. The start button hands the selected stream's URL, file name and category, with the chosen
 * count, to onStart. StreamPickContent draws the text inside each card.
 */
package com.talsatia.downloadmanager.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.ProbeResultUi
import com.talsatia.downloadmanager.core.ProbedStreamUi
import com.talsatia.downloadmanager.ui.screens.formatBytes

/**
 * Probes the link through the engine and lets the user pick a stream and a connection count
 * before the download starts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmartFormatPickerSheet(
    url: String,
    repository: MdmRepository,
    onDismiss: () -> Unit,
    onStart: (streamUrl: String, fileName: String, category: String, connections: Int) -> Unit
) {
    // Keyed on url, so a new link resets the probe to null and brings the spinner back.
    var probe by remember(url) { mutableStateOf<ProbeResultUi?>(null) }
    // Kept as a MutableState object rather than a delegate so it can be handed to every card,
    // which reads and writes it.
    val selectedStream = remember(url) { mutableStateOf<ProbedStreamUi?>(null) }
    // Not keyed on url, so the chosen count, starting at 32, survives a change of link.
    val selectedConnections = remember { mutableIntStateOf(32) }
    // Restarts on each new url, cancelling a probe still running for the old one.
    LaunchedEffect(url) {
        val result = repository.probeVideo(url)
        // Set before probe, so the first frame that shows the list already has the first stream
        // selected. With no streams it stays null and the start button is disabled.
        selectedStream.value = result.streams.firstOrNull()
        probe = result
    }

    // Read here rather than inside the sheet's window, so the answer recomposes this call.
    val result = probe
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Smart Format Picker", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(url, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            if (result == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Probing link...")
                }
            } else if (!result.ok) {
                Text(result.error ?: "Could not read this link", color = MaterialTheme.colorScheme.error)
            } else {
                Text(result.title, fontWeight = FontWeight.SemiBold)
                Text("${result.platform} • ${result.author}", style = MaterialTheme.typography.bodySmall)
                LazyColumn(
                    modifier = Modifier.heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items go by index into result.streams, the same list passed to each card.
                    items(result.streams.size) { index ->
                        StreamOptionCard(result.streams, index, selectedStream)
                    }
                }
                Text("Connections", style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only these four counts can be picked here. 32 matches the starting value, so
                    // one chip is selected from the start.
                    listOf(1, 8, 32, 128).forEach { count ->
                        FilterChip(
                            selected = selectedConnections.intValue == count,
                            onClick = { selectedConnections.intValue = count },
                            label = { Text("$count") }
                        )
                    }
                }
                // Enabled only with a selection, and the click checks it again with let, so
                // onStart is not called with null.
                Button(
                    onClick = {
                        selectedStream.value?.let { stream ->
                            onStart(stream.url, stream.fileName, stream.category, selectedConnections.intValue)
                        }
                    },
                    enabled = selectedStream.value != null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    StartDownloadButton(selectedStream, selectedConnections)
                }
            }
        }
    }
}

/** Text of one stream card: label, quality, format, bitrate, size and the watermark flag. */
@Composable
fun StreamPickContent(selected: Boolean, stream: ProbedStreamUi) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // A blank label falls back to the file name.
        Text(
            stream.label.ifBlank { stream.fileName },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
        // Blank parts are dropped before joining: quality "", formatKind "mp4" and ext "mp4" give
        // "MP4 • .mp4".
        Text(
            listOf(stream.quality, stream.formatKind.uppercase(), ".${stream.ext}").filter { it.isNotBlank() }.joinToString(" • "),
            style = MaterialTheme.typography.bodySmall
        )
        // The watermark note is added only when watermarkFree is true, e.g. "320 kbps • 4.0 MB •
        // No watermark".
        Text(
            "${stream.bitrateKbps} kbps • ${formatBytes(stream.sizeBytes)}" + if (stream.watermarkFree) " • No watermark" else "",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
