/*
 * Renders the main content area inside the scaffold padding by picking one screen from the integer
 * in selectedTab, then composing optional overlays after it. Navigation and overlay visibility
 * live in the MutableState holders passed to the constructor, so screens and sheets communicate by
 * writing those holders rather than by returning values. Download, magnet, queue and settings
 * actions go to the callbacks also given at construction. The inspector is keyed by
 * inspectedDownloadId, the format picker is shown whenever sheetUrl is non-null, and the update
 * dialog needs both showUpdateDialog set and an UpdateAvailable result stored.
 */
package com.talsatia.downloadmanager.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.talsatia.downloadmanager.BuildConfig
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.ui.components.SmartFormatPickerSheet
import com.talsatia.downloadmanager.ui.screens.CreditsScreen
import com.talsatia.downloadmanager.ui.screens.DownloadsScreen
import com.talsatia.downloadmanager.ui.screens.GrabberScreen
import com.talsatia.downloadmanager.ui.screens.ProgressInspectorSheet
import com.talsatia.downloadmanager.ui.screens.QueuesAndSchedulerScreen
import com.talsatia.downloadmanager.ui.screens.SettingsAndUpdaterScreen
import com.talsatia.downloadmanager.ui.screens.TorrentsAndRssScreen
import com.talsatia.downloadmanager.updater.UpdateCheckResult

/**
 * Scaffold body of TalsaTiaAppContent: the screen of the selected tab, plus the progress
 * inspector, the format picker and the update dialog when they are open.
 */
internal class InnerPaddingContent(
        private val state: MdmUiState,
        private val onAddDownload: (url: String, fileName: String?, totalConnections: Int, category: String) -> Unit,
        private val onTogglePauseResume: (id: Long) -> Unit,
        private val onRetryDownload: (id: Long) -> Unit,
        private val onCancelDownload: (id: Long, deleteFile: Boolean) -> Unit,
        private val repository: MdmRepository,
        private val onAddMagnet: (magnetUri: String, sequentialMode: Boolean) -> Unit,
        private val onToggleQueue: (queueName: String, enabled: Boolean) -> Unit,
        private val onUpdateSettings: (transform: (SettingsUi) -> SettingsUi) -> Unit,
        private val onWhitelistDoze: () -> String,
        private val onSilentSelfUpdate: () -> String,
        private val sheetUrl: String?,
        private val selectedTab: MutableIntState,
        private val selectedCategory: MutableState<String>,
        private val inspectedDownloadId: MutableState<Long?>,
        private val activePickerUrl: MutableState<String?>,
        private val onClearPendingSharedUrl: () -> Unit,
        private val showUpdateDialog: MutableState<Boolean>,
        private val availableUpdate: MutableState<UpdateCheckResult.UpdateAvailable?>,
        private val context: Context) {
    /**
     * Invoked like a composable function with the scaffold's inner padding, so the caller can
     * write content(innerPadding). Every state holder read here is a Compose state, so a write
     * from any callback below triggers recomposition of this block.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The padding keeps content clear of the scaffold bars. Children of the Box are stacked in
        // order, so the overlays composed after the tab screen sit above it.
        Box(
                modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                contentAlignment = Alignment.TopStart
        ) {
            // The when has no else branch, so a tab value outside 0 to 5 shows no screen while the
            // overlays below still compose.
            when (selectedTab.intValue) {
                // The add callback ignores the fourth, nullable String argument and always passes
                // a null file name. Choosing a category writes selectedCategory, and tapping an
                // item stores its id, which opens the inspector further down.
                0 ->
                        DownloadsScreen(
                                state,
                                selectedCategory.value,
                                { category: String ->
                                    selectedCategory.value = category
                                },
                                { url: String, connections: Int, category: String, _: String? ->
                                    onAddDownload(url, null, connections, category)
                                },
                                onTogglePauseResume,
                                onRetryDownload,
                                onCancelDownload,
                                { item: DownloadItemUi ->
                                    inspectedDownloadId.value = item.id
                                }
                        )
                // A single URL picked here is written to activePickerUrl. A batch of URLs is each
                // queued with 128 connections in the "Video" category, so three URLs produce three
                // onAddDownload calls.
                1 ->
                        GrabberScreen(
                                repository,
                                { url: String ->
                                    activePickerUrl.value = url
                                },
                                { urls: List<String> ->
                                    urls.forEach { url: String ->
                                        onAddDownload(url, null, 128, "Video")
                                    }
                                    // After queuing the batch the view jumps to the downloads tab,
                                    // where the new entries are listed.
                                    selectedTab.intValue = 0
                                }
                        )
                // Receives the whole UI state and forwards magnet URIs unchanged to onAddMagnet.
                2 ->
                        TorrentsAndRssScreen(
                                state,
                                onAddMagnet
                        )
                // Queue toggles pass straight through to onToggleQueue with the queue name and its
                // new enabled flag.
                3 ->
                        QueuesAndSchedulerScreen(
                                state,
                                onToggleQueue
                        )
                // The last callback is the only way shown to reach tab 5, so credits open from the
                // settings screen.
                4 ->
                        SettingsAndUpdaterScreen(
                                state,
                                onUpdateSettings,
                                onWhitelistDoze,
                                onSilentSelfUpdate,
                                { selectedTab.intValue = 5 }
                        )
                // CreditsScreen takes no state or callbacks.
                5 -> CreditsScreen()
            }
            // Read once into a local so the null check, the lookup and the callbacks below all use
            // the same id even if the state changes later.
            val inspectedId = inspectedDownloadId.value
            // Callbacks capture inspectedId rather than item, so actions target the id that was
            // open when the sheet was composed.
            if (inspectedId != null) {
                // A download that has disappeared from the list closes the inspector.
                state.downloads.firstOrNull { item: DownloadItemUi -> item.id == inspectedId }?.let { item: DownloadItemUi ->
                    ProgressInspectorSheet(
                            item,
                            { inspectedDownloadId.value = null },
                            { onTogglePauseResume(inspectedId) },
                            { onRetryDownload(inspectedId) },
                            { deleteFile: Boolean ->
                                onCancelDownload(inspectedId, deleteFile)
                            }
                    )
                } ?: run {
                    // Example: the inspector is open on id 7 and download 7 leaves
                    // state.downloads, so firstOrNull returns null, this branch clears the id and
                    // the next recomposition skips the whole block.
                    inspectedDownloadId.value = null
                }
            }
            // Visibility depends only on the constructor value sheetUrl, not on activePickerUrl
            // directly.
            if (sheetUrl != null) {
                // Both callbacks clear activePickerUrl and the pending shared URL, so the sheet is
                // closed the same way whether the user dismisses or confirms.
                SmartFormatPickerSheet(
                        sheetUrl,
                        repository,
                        {
                            // Clearing both sources together keeps a dismissed sheet from opening
                            // again on the next recomposition.
                            activePickerUrl.value = null
                            onClearPendingSharedUrl()
                        },
                        {
                            // Parameter order here differs from onAddDownload: connections and
                            // category are swapped when forwarded.
                            streamUrl: String,
                            fileName: String,
                            category: String,
                            connections: Int ->
                            onAddDownload(streamUrl, fileName, connections, category)
                            // After a confirmed pick the downloads tab is shown so the new entry
                            // is visible.
                            selectedTab.intValue = 0
                            activePickerUrl.value = null
                            onClearPendingSharedUrl()
                        }
                )
            }
            // Both conditions are needed: showUpdateDialog alone with no stored result shows
            // nothing.
            if (showUpdateDialog.value && availableUpdate.value != null) {
                // The null check on the line above makes this non-null within the same composition
                // pass.
                val available = availableUpdate.value!!
                // Dismissing by tapping outside, pressing Later or pressing Update each set
                // showUpdateDialog to false, but none of them clear availableUpdate.
                AlertDialog(
                        onDismissRequest = { showUpdateDialog.value = false },
                        icon =
                                {
                                    Icon(
                                            imageVector = Icons.Filled.Info,
                                            contentDescription = null
                                    )
                                },
                        title =
                                {
                                    Text(
                                            text = "Update Available",
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                    )
                                },
                        text =
                                {
                                    Text(
                                            text =
                                                    "A newer version of TalsaTia is available.\n\nCurrent: ${BuildConfig.VERSION_NAME}\nLatest: ${available.version}"
                                    )
                                },
                        confirmButton =
                                {
                                    Button(
                                            onClick = {
                                                val intent =
                                                        android.content.Intent(
                                                                        android.content.Intent
                                                                                .ACTION_VIEW,
                                                                        android.net
                                                                                .Uri.parse(
                                                                                available.apkUrl
                                                                        )
                                                                )
                                                                .apply {
                                                                    // Starting an activity from a Context that may not
                                                                    // be an Activity requires FLAG_ACTIVITY_NEW_TASK,
                                                                    // otherwise Android throws at startActivity.
                                                                    addFlags(
                                                                            android.content
                                                                                    .Intent
                                                                                    .FLAG_ACTIVITY_NEW_TASK
                                                                    )
                                                                }
                                                runCatching {
                                                            // runCatching catches the exception thrown when no
                                                            // installed app can handle the VIEW intent for the
                                                            // parsed apkUrl, instead of crashing the UI.
                                                            context.startActivity(
                                                                    intent
                                                            )
                                                        }
                                                        .onFailure {
                                                            // A short toast is the only feedback on failure; the
                                                            // dialog still closes afterward.
                                                            android.widget.Toast
                                                                    .makeText(
                                                                            context,
                                                                            "Could not open release page.",
                                                                            android.widget
                                                                                    .Toast
                                                                                    .LENGTH_SHORT
                                                                    )
                                                                    .show()
                                                        }
                                                showUpdateDialog.value = false
                                            }
                                    ) {
                                        // maxLines with ellipsis keeps a long or localized label
                                        // on one line inside the button.
                                        Text(
                                                text = "Update",
                                                maxLines = 1,
                                                overflow =
                                                        TextOverflow.Ellipsis
                                        )
                                    }
                                },
                        dismissButton =
                                {
                                    TextButton(
                                            onClick = {
                                                showUpdateDialog.value = false
                                            }
                                    ) {
                                        // Later only hides the dialog, so it can reappear whenever
                                        // showUpdateDialog is set true again while an update is
                                        // still stored.
                                        Text(
                                                text = "Later",
                                                maxLines = 1,
                                                overflow =
                                                        TextOverflow.Ellipsis
                                        )
                                    }
                                }
                )
            }
        }
    }
}
