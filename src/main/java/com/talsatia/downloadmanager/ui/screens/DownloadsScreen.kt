/*
 * Draws the downloads tab as one lazy list: the add-download form, a scrollable row of category
 * chips, an empty notice and one card per download in the selected category. The caller owns
 * almost all state. The screen reads MdmUiState and reports each action through callbacks keyed by
 * download id, keeping only the form fields, the menu flag and the pending delete. Card rows go
 * through DownloadItemListContent, which is handed the same itemPendingDelete holder as the
 * confirmation dialog drawn after the list; the dialog shows whenever that holder has an item.
 * formatBytes and formatSpeed turn byte counts and rates into short labels here and in the sheets.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.ui.components.ConnectionsLabel

/**
 * Downloads tab: category filter chips, the add-download form and the list of downloads of the
 * selected category ("All" shows every one). Removing a download asks first, with a choice to
 * delete its file too.
 */
@Composable
fun DownloadsScreen(
    state: MdmUiState,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    onAddDownload: (url: String, connections: Int, category: String, fileName: String?) -> Unit,
    onTogglePauseResume: (Long) -> Unit,
    onRetryDownload: (Long) -> Unit,
    onCancelDownload: (id: Long, deleteFile: Boolean) -> Unit,
    onInspectDownload: (DownloadItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    var newUrl by remember { mutableStateOf("") }
    // Seeded from settings.maxConnections only on the first composition. remember has no key, so
    // later settings changes do not refill the field.
    var connectionsText by remember { mutableStateOf(state.settings.maxConnections.toString()) }
    // Starts as General and changes only through the menu below.
    var newCategory by remember { mutableStateOf("General") }
    var categoryMenuOpen by remember { mutableStateOf(false) }
    // A MutableState object, not a delegate, so the item content and the dialog below share the
    // same holder.
    val itemPendingDelete = remember { mutableStateOf<DownloadItemUi?>(null) }
    // "All" keeps every download; any other value keeps only exact category matches, so "Video"
    // hides items in "Music".
    val visible = state.downloads.filter { selectedCategory == "All" || it.category == selectedCategory }
    // The toggle and retry callbacks are adapted from item to id here. The same visible list is
    // indexed by the items call further down.
    val itemContent = DownloadItemListContent(
        visible,
        { item -> onTogglePauseResume(item.id) },
        { item -> onRetryDownload(item.id) },
        onInspectDownload,
        context,
        itemPendingDelete
    )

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
                    Text("New Download", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = newUrl,
                        onValueChange = { newUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Download URL") },
                        singleLine = true
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = connectionsText,
                            onValueChange = { connectionsText = it.filter(Char::isDigit) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Connections (1-128)") },
                            singleLine = true
                        )
                        Box {
                            OutlinedButton(onClick = { categoryMenuOpen = true }) {
                                Text("Category: $newCategory")
                            }
                            DropdownMenu(expanded = categoryMenuOpen, onDismissRequest = { categoryMenuOpen = false }) {
                                // "All" is only a filter, so it is left out of the categories a
                                // new download can get.
                                state.categories.filter { it != "All" }.forEach { category ->
                                    DropdownMenuItem(
                                        text = { Text(category) },
                                        onClick = {
                                            newCategory = category
                                            categoryMenuOpen = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                    Button(
                        onClick = {
                            if (newUrl.isNotBlank()) {
                                // An empty field, or one too long for an Int, falls back to 1. The
                                // result is then clamped, so "0" gives 1 and "500" gives 128.
                                val connections = (connectionsText.toIntOrNull() ?: 1).coerceIn(1, 128)
                                // The URL is trimmed and no file name is given, so naming is left
                                // to the caller.
                                onAddDownload(newUrl.trim(), connections, newCategory, null)
                                // Only the URL is cleared; the connection count and category stay
                                // for the next entry.
                                newUrl = ""
                            }
                        },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Add Download")
                    }
                }
            }
        }

        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chips come from state.categories, including "All". Picking one only reports
                // it, and the highlight follows the selectedCategory the caller passes back.
                state.categories.forEach { category ->
                    FilterChip(
                        selected = category == selectedCategory,
                        onClick = { onCategorySelected(category) },
                        label = { Text(category) }
                    )
                }
            }
        }

        // Shown when the filter leaves nothing, naming the selected category, e.g. "No downloads
        // in Music".
        if (visible.isEmpty()) {
            item {
                Text(
                    "No downloads in $selectedCategory",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The index runs over visible, not state.downloads, to match the list given to
        // itemContent. The scope, this composition's composer and 0 are passed with it.
        items(visible.size) { index ->
            itemContent.invoke(this, index, currentComposer, 0)
        }
    }

    // Either button or a dismissal clears the pending item, which closes the dialog. Remove calls
    // onCancelDownload first, with the checkbox value at that moment.
    itemPendingDelete.value?.let { pending ->
        var deleteFile by remember(pending.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { itemPendingDelete.value = null },
            title = { Text("Cancel download?") },
            text = {
                Column {
                    Text(pending.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = deleteFile, onCheckedChange = { deleteFile = it })
                        Text("Also delete the file")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onCancelDownload(pending.id, deleteFile)
                        itemPendingDelete.value = null
                    }
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { itemPendingDelete.value = null }) { Text("Keep") }
            }
        )
    }
}

/**
 * One download card, composed through the composer it is handed (DownloadItemListContent calls it
 * from its compiled items lambda). changed and default are the usual compiled-call bit fields.
 */
fun DownloadItemCard(
    item: DownloadItemUi,
    onTogglePause: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onInspect: () -> Unit,
    onOpen: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int
) {
    // Wraps the card body in a composable lambda that runs on the composer and changed value
    // passed in, so the card joins the caller's composition.
    val card: @Composable () -> Unit = {
        DownloadItemCardContent(item, onTogglePause, onRetry, onDelete, onInspect, onOpen)
    }
    @Suppress("UNCHECKED_CAST")
    (card as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
private fun DownloadItemCardContent(
    item: DownloadItemUi,
    onTogglePause: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onInspect: () -> Unit,
    onOpen: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    item.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(item.status, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            // Progress is given as a lambda, so the fraction is read when the bar draws.
            LinearProgressIndicator(progress = { item.progressFraction }, modifier = Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The ETA is added only when etaSeconds is set: 1536 of 3072 bytes at 512 B/s with
                // 3 left reads "1.5 KB / 3.0 KB • 512 B/s • ETA 3s".
                Text(
                    "${formatBytes(item.downloadedBytes)} / ${formatBytes(item.totalBytes)} • ${formatSpeed(item.speedBps)}" +
                        (item.etaSeconds?.let { " • ETA ${it}s" } ?: ""),
                    style = MaterialTheme.typography.bodySmall
                )
                // The label gets true only while the status is exactly "Downloading".
                ConnectionsLabel(item.activeConnections, item.status == "Downloading")
            }
            item.errorMessage?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Pause/Resume shows for any status other than Completed or Failed. It reads Pause
                // only while Downloading, and Resume for each other such status.
                if (item.status != "Completed" && item.status != "Failed") {
                    TextButton(onClick = onTogglePause) { Text(if (item.status == "Downloading") "Pause" else "Resume") }
                }
                // Retry appears only for Failed and Open only for Completed; Inspect and Delete
                // show for every status.
                if (item.status == "Failed") {
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
                if (item.status == "Completed") {
                    TextButton(onClick = onOpen) { Text("Open") }
                }
                TextButton(onClick = onInspect) { Text("Inspect") }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        }
    }
}

/** Binary units with one decimal: 1536 reads "1.5 KB"; below 1 KB the plain byte count. */
fun formatBytes(bytes: Long): String {
    // Any count below 1024, including a negative one, is returned as whole bytes, e.g. 1023 gives
    // "1023 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    // value starts in KB, and each pass divides by 1024 and moves one unit up, so 1048576 gives
    // 1024.0 KB and then "1.0 MB".
    var value = bytes / 1024.0
    var unit = 0
    // The loop stops at TB, so larger counts stay in TB with a value over 1024.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // String.format uses the default locale, so the decimal separator can be a comma.
    return "%.1f %s".format(value, units[unit])
}

/**
 * Uses the same units with /s added, so 1536 gives "1.5 KB/s".
 */
fun formatSpeed(bytesPerSec: Long): String = "${formatBytes(bytesPerSec)}/s"
