/*
 * Lists every queue in a lazy column under a title, one card per entry of state.queues, each built
 * through QueueCardItem. QueueCardContent lays out a card's body from a QueueUi: name and run
 * switch, concurrency, time window, weekdays, shutdown flag and download count. A switch change
 * goes up as the queue name and the new running value. The card shows the change only once
 * state.queues does.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.QueueUi

/** Queues & Scheduler tab: one card per queue, each with a switch that starts or stops it. */
@Composable
fun QueuesAndSchedulerScreen(
    state: MdmUiState,
    onToggleQueue: (name: String, running: Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val queueCard = QueueCardItem(state.queues) { queue, running -> onToggleQueue(queue.name, running) }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("Queues & Scheduler", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        // Indexes state.queues, the same list given to QueueCardItem above.
        items(state.queues.size) { index ->
            with(queueCard) { invoke(index) }
        }
    }
}

/**
 * Index 0 is Monday, so day number n maps to dayNames[n - 1].
 */
private val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** Body of a queue card; days are numbered 1 (Monday) to 7 (Sunday). */
@Composable
fun QueueCardContent(ui: QueueUi, onToggleQueue: (QueueUi, Boolean) -> Unit) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(ui.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Switch(checked = ui.running, onCheckedChange = { onToggleQueue(ui, it) })
        }
        Text("Max concurrent: ${ui.maxConcurrent}", style = MaterialTheme.typography.bodySmall)
        Text(
            "Schedule: " + if (ui.scheduleStart == null && ui.scheduleEnd == null) "any time"
            else "${ui.scheduleStart ?: "--:--"}–${ui.scheduleEnd ?: "--:--"}",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Days: " + ui.scheduleDays.joinToString(", ") { dayNames.getOrElse(it - 1) { "$it" } },
            style = MaterialTheme.typography.bodySmall
        )
        Text("Shutdown on complete: ${if (ui.shutdownOnComplete) "Yes" else "No"}", style = MaterialTheme.typography.bodySmall)
        // Counts the ids in downloadIds, duplicates included.
        Text("${ui.downloadIds.size} downloads", style = MaterialTheme.typography.bodySmall)
    }
}
