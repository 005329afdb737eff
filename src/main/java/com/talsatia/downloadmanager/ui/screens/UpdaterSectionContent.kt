/*
 * Draws the update settings section as a Compose column: a release channel choice, a manual check
 * button and a status area below them. Everything is driven by state passed in through the
 * constructor: the current settings snapshot `ui`, and the shared `updateResult` and
 * `shizukuStatusMessage` holders. The channel chips write the choice through `onUpdateSettings`
 * and reset the result to Idle. The button launches `runUpdateCheck` on the given scope. A `when`
 * over the current result picks which status view, if any, appears at the bottom.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.BuildConfig
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.updater.UpdateCheckResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, only references to state owned by the caller, so one instance can be
 * rebuilt on every recomposition without losing anything.
 */
internal class UpdaterSectionContent(
    private val ui: SettingsUi,
    private val onUpdateSettings: ((SettingsUi) -> SettingsUi) -> Unit,
    private val updateResult: MutableState<UpdateCheckResult>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSilentSelfUpdate: () -> String,
    private val shizukuStatusMessage: MutableState<String>,
) {
    /**
     * Declared as a member extension on ColumnScope, so a caller needs both an instance of this
     * class and a ColumnScope receiver in scope, for example `with(section) { Content() }` inside
     * a Column.
     */
    @Composable
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun ColumnScope.Content() {
        // Reading through the delegate subscribes this composable to `updateResult`, so any write
        // to it, here or elsewhere, recomposes the section.
        val result by updateResult
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "App Updates & Upstream Sync",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Current Installed Version: v${BuildConfig.VERSION_NAME}\n" +
                    "Update Channel determines which releases you receive from GitHub.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Chips are selected by exact string match, so an `updateChannel` value other than
            // "stable" or "nightly" leaves both unselected. A click passes a copy transform rather
            // than a finished object, and clears any shown result because it belonged to the
            // previous channel.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = ui.updateChannel == "stable",
                    onClick = {
                        onUpdateSettings { it.copy(updateChannel = "stable") }
                        updateResult.value = UpdateCheckResult.Idle
                    },
                    label = { Text("Stable") },
                )
                FilterChip(
                    selected = ui.updateChannel == "nightly",
                    onClick = {
                        onUpdateSettings { it.copy(updateChannel = "nightly") }
                        updateResult.value = UpdateCheckResult.Idle
                    },
                    label = {
                        Text(text = "Nightly (dev)", color = MaterialTheme.colorScheme.error)
                    },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check runs as a coroutine on the caller's scope, so it outlives this
                // recomposition but not that scope. It receives the `ui` captured at the time of
                // the click.
                Button(
                    onClick = {
                        scope.launch { runUpdateCheck(ui, updateResult) }
                    },
                    enabled = result !is UpdateCheckResult.Checking,
                ) {
                    if (result is UpdateCheckResult.Checking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Checking...")
                    } else {
                        Text("Check for Updates Now")
                    }
                }
            }
            // The result is copied into a local `res` because a delegated property cannot be
            // smart-cast. The branches then read `res.message` and pass `res` as its concrete
            // subtype.
            when (val res = result) {
                is UpdateCheckResult.Checking -> {
                    Text(
                        "Connecting to GitHub Releases API...",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                is UpdateCheckResult.UpToDate -> {
                    // Secondary container colours separate the up-to-date card from the
                    // primary-coloured card used when an update is available.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        ),
                    ) {
                        UpToDateCardContent(res, ui)
                    }
                }
                is UpdateCheckResult.UpdateAvailable -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    ) {
                        // A fresh UpdateAvailableContent is built on each recomposition from the
                        // current result and callbacks, and `invoke()` is called with it as
                        // receiver inside the card's content scope.
                        with(UpdateAvailableContent(
                            available = res,
                            context = context,
                            ui = ui,
                            onSilentSelfUpdate = onSilentSelfUpdate,
                            shizukuStatusMessage = shizukuStatusMessage,
                        )) { invoke() }
                    }
                }
                is UpdateCheckResult.Error -> {
                    Text(
                        "Update check failed: ${res.message}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                UpdateCheckResult.Idle -> {
                    // Nothing is shown while idle
                }
            }
        }
    }
}
