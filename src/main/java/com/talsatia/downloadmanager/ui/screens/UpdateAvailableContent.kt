/*
 * Shows an available update as a column with the release name, the tag marked pre-release or
 * stable, shortened release notes and action buttons. The class keeps the update result, context,
 * settings and callback, and its ColumnScope invoke emits the UI. Download hands the APK URL to
 * UpdateChannelManager. When Shizuku is enabled, a second button runs the silent-update callback
 * and writes its returned text into the shared status state held by the caller.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.updater.UpdateChannelManager
import com.talsatia.downloadmanager.updater.UpdateCheckResult

internal class UpdateAvailableContent(
    private val available: UpdateCheckResult.UpdateAvailable,
    private val context: Context,
    private val ui: SettingsUi,
    private val onSilentSelfUpdate: () -> String,
    private val shizukuStatusMessage: MutableState<String>,
) {
    /**
     * As a ColumnScope extension, this can only be called from inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "🚀 Update Available: ${available.releaseName}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "Tag: ${available.tagName} ${if (available.isPrerelease) "(Pre-release)" else "(Stable)"}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Blank or whitespace-only notes leave out the notes line completely.
                if (available.releaseNotes.isNotBlank()) {
                    // Notes are cut to 200 characters, and "..." is added only when text was
                    // dropped: 250 characters show the first 200 plus "...", while exactly 200
                    // show unchanged.
                    Text(
                        text = available.releaseNotes.take(200) + if (available.releaseNotes.length > 200) "..." else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            UpdateChannelManager.startApkDownload(context, available.apkUrl)
                        },
                    ) { Text("Download & Install") }
                    // The silent option is offered only when the Shizuku setting is on.
                    if (ui.shizukuEnabled) {
                        // The callback's returned string replaces the previous status value, so
                        // readers of that state recompose with the new message.
                        OutlinedButton(
                            onClick = { shizukuStatusMessage.value = onSilentSelfUpdate() },
                        ) { Text("Silent Self-Update") }
                    }
                }
                }
    }
}
