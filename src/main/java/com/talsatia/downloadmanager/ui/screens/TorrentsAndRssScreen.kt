/*
 * Shows the torrent tab as one lazy list: a form for adding a magnet or .torrent link, one card
 * per entry in state.torrents, a heading, then one card per entry in state.rssFeeds. Only the link
 * text and the sequential switch are local state. Adding hands both to onAddMagnet, and the list
 * then redraws from whatever state the caller supplies next. TorrentCard derives progress and
 * piece counts from raw byte figures, while RssRuleCard prints a rule's fields as they are.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.RssFeedRuleUi
import com.talsatia.downloadmanager.core.TorrentItemUi

/**
 * Torrents & RSS tab: adds a magnet or .torrent link (optionally in sequential order), shows each
 * torrent with its files, peers, trackers and pieces, and lists the RSS rules.
 */
@Composable
fun TorrentsAndRssScreen(
    state: MdmUiState,
    onAddMagnet: (uri: String, sequential: Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Cleared after each accepted add; remembered across recomposition but not after the screen
    // leaves the composition.
    var magnetUri by remember { mutableStateOf("") }
    // Starts on and is not reset after an add, so consecutive adds reuse the last choice.
    var sequential by remember { mutableStateOf(true) }

    // Items come in a fixed order: form, torrents, RSS heading, rules; the heading shows even when
    // there are no rules.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Add Torrent", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = magnetUri,
                        onValueChange = { magnetUri = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Magnet or .torrent link") },
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Switch(checked = sequential, onCheckedChange = { sequential = it })
                        Text("Sequential download")
                    }
                    Button(
                        onClick = {
                            if (magnetUri.isNotBlank()) {
                                // Blank or whitespace-only input does nothing; otherwise the
                                // trimmed link is sent, so surrounding spaces never reach
                                // onAddMagnet, and the field is emptied for the next entry.
                                onAddMagnet(magnetUri.trim(), sequential)
                                magnetUri = ""
                            }
                        },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Add Torrent")
                    }
                }
            }
        }
        // No key is given, so items are identified by position in the list rather than by torrent
        // id.
        items(state.torrents) { torrent -> TorrentCard(torrent) }
        item {
            Text("RSS Rules", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        items(state.rssFeeds) { rule -> RssRuleCard(rule) }
    }
}

@Composable
private fun TorrentCard(torrent: TorrentItemUi) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The fraction of bytes done, or 0 while the total is zero or unknown: 512 of 2048
            // bytes gives 0.25, shown as "25.0%".
            val progress = if (torrent.totalBytes > 0) torrent.downloadedBytes.toFloat() / torrent.totalBytes else 0f
            Text(torrent.name, fontWeight = FontWeight.Bold)
            Text(
                "${torrent.status} • ${"%.1f".format(progress * 100)}%" + if (torrent.sequential) " • Sequential" else "",
                style = MaterialTheme.typography.bodySmall
            )
            // Only the bar is clamped to 0..1; the percentage text above uses the unclamped ratio.
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            Text(
                "↓ ${formatSpeed(torrent.downSpeedBps)} • ↑ ${formatSpeed(torrent.upSpeedBps)} • Ratio ${"%.2f".format(torrent.ratio)}",
                style = MaterialTheme.typography.bodySmall
            )
            Text("Peers ${torrent.peersConnected} • Seeds ${torrent.seedsConnected}", style = MaterialTheme.typography.bodySmall)
            // Each section heading appears only when its list has entries, so a torrent with no
            // file, peer or tracker data shows just the summary lines.
            if (torrent.files.isNotEmpty()) Text("Files", style = MaterialTheme.typography.labelMedium)
            // Deselected files stay in the list with " (skipped)" added instead of being hidden.
            torrent.files.forEach { file ->
                Text(
                    "${file.name} — ${formatBytes(file.downloadedBytes)} / ${formatBytes(file.sizeBytes)}" +
                        if (file.selected) "" else " (skipped)",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (torrent.peers.isNotEmpty()) Text("Peers", style = MaterialTheme.typography.labelMedium)
            torrent.peers.forEach { peer ->
                Text(
                    "${peer.addr} • ${peer.client} • ↓ ${formatSpeed(peer.downSpeedBps)} ↑ ${formatSpeed(peer.upSpeedBps)} • ${peer.progressPct}%",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (torrent.trackers.isNotEmpty()) Text("Trackers", style = MaterialTheme.typography.labelMedium)
            torrent.trackers.forEach { tracker -> Text(tracker, style = MaterialTheme.typography.bodySmall) }
            if (torrent.piecesBitmap.isNotEmpty()) {
                // Each entry carries eight pieces as bits of its low byte, and the 0xFF mask
                // limits the count to those bits: [255, 1] gives 8 + 1 = 9.
                val have = torrent.piecesBitmap.sumOf { Integer.bitCount(it and 0xFF) }
                // The total is the entry count times eight, so [255, 1] reads "Pieces: 9 / 16",
                // counting any spare bits in the last byte.
                Text("Pieces: $have / ${torrent.piecesBitmap.size * 8}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RssRuleCard(rule: RssFeedRuleUi) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(rule.title, fontWeight = FontWeight.Bold)
            Text(rule.feedUrl, style = MaterialTheme.typography.bodySmall)
            Text("Include: ${rule.includeRegex} • Exclude: ${rule.excludeRegex}", style = MaterialTheme.typography.bodySmall)
            // A null lastChecked prints "never", and the enabled flag is shown as a word.
            Text(
                "Category: ${rule.category} • ${if (rule.enabled) "Enabled" else "Disabled"} • Last checked: ${rule.lastChecked ?: "never"}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
