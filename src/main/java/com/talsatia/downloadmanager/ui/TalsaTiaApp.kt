/*
 * Connects the shared repository to the app's Compose screen tree. TalsaTiaApp collects the
 * repository's UI state and pending shared URL as Compose state and wraps repository calls and
 * Shizuku actions into callbacks. TalsaTiaAppContent owns the screen-local state, starts the
 * update check, and lays out the themed scaffold. Every callback parameter of TalsaTiaAppContent
 * has a default, so it can be rendered given only a state.
 */
package com.talsatia.downloadmanager.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.shizuku.ShizukuManager
import com.talsatia.downloadmanager.shizuku.ShizukuResult
import com.talsatia.downloadmanager.ui.theme.TalsaTiaTheme
import com.talsatia.downloadmanager.updater.UpdateCheckResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry composable that binds real repository and Shizuku behaviour to the content layout; the
 * repository defaults to the shared instance, remembered so recomposition keeps the same object.
 */
@Composable
fun TalsaTiaApp(repository: MdmRepository = remember { MdmRepository.shared }) {
    // collectAsState makes every new emission of uiState trigger a recomposition.
    val state by repository.uiState.collectAsState()
    // A non-null value here is a URL shared into the app; it is cleared through
    // setPendingSharedUrl(null).
    val pendingUrl by repository.pendingSharedUrl.collectAsState()

    val shizukuEnabled = state.settings.shizukuEnabled
    // Keyed on the flag, so toggling shizukuEnabled in settings builds a new ShizukuManager, while
    // other recompositions reuse the existing one.
    val manager = remember(shizukuEnabled) { ShizukuManager(shizukuEnabled) }

    // The two Shizuku callbacks turn each ShizukuResult variant into a status string for the UI.
    // The silent update builds the APK path from settings.upstreamVersion; for example, version
    // 2.1 gives /storage/emulated/0/Download/TalsaTia-v2.1-arm64.apk. onAddDownload reorders its
    // arguments, because the repository takes the category before the connection count.
    TalsaTiaAppContent(
        state = state,
        repository = repository,
        pendingUrl = pendingUrl,
        onClearPendingSharedUrl = { repository.setPendingSharedUrl(null) },
        onAddDownload = { url, fileName, connections, cat ->
            repository.addDownload(url, fileName, cat, connections)
        },
        onTogglePauseResume = { id -> repository.togglePauseResume(id) },
        onRetryDownload = { id -> repository.retryDownload(id) },
        onCancelDownload = { id, deleteFile -> repository.cancelDownload(id, deleteFile) },
        onToggleQueue = { qName, enabled -> repository.toggleQueue(qName, enabled) },
        onAddMagnet = { src, sequential -> repository.addTorrent(src, sequential) },
        onUpdateSettings = { updater -> repository.updateSettings(updater) },
        onWhitelistDoze = {
            val result = manager.whitelistFromDoze()
            when(result) {
                is ShizukuResult.Success -> "Shizuku: Doze exemption applied (${result.output})"
                is ShizukuResult.Unavailable -> "Shizuku unavailable: ${result.reason}"
                is ShizukuResult.Failure -> "Shizuku error (${result.exitCode}): ${result.error}"
            }
        },
        onSilentSelfUpdate = {
            // Silently install downloaded APK via Shizuku
            val apkPath = "/storage/emulated/0/Download/TalsaTia-v${state.settings.upstreamVersion}-arm64.apk"
            val result = manager.silentInstallApk(apkPath)
            when(result) {
                is ShizukuResult.Success -> "Shizuku: Installed $apkPath (${result.output})"
                is ShizukuResult.Unavailable -> "Shizuku unavailable: ${result.reason}"
                is ShizukuResult.Failure -> "Shizuku error (${result.exitCode}): ${result.error}"
            }
        }
    )
}

/**
 * Stateful layout that holds tab, category, inspection and update state locally and passes it down
 * to the scaffold's children.
 */
@Composable
fun TalsaTiaAppContent(
    state: MdmUiState,
    repository: MdmRepository = remember { MdmRepository.shared },
    initialTab: Int = 0,
    pendingUrl: String? = null,
    onClearPendingSharedUrl: () -> Unit = {},
    onAddDownload: (String, String?, Int, String) -> Unit = { _, _, _, _ -> },
    onTogglePauseResume: (Long) -> Unit = { _ -> },
    onRetryDownload: (Long) -> Unit = { _ -> },
    onCancelDownload: (Long, Boolean) -> Unit = { _, _ -> },
    onToggleQueue: (String, Boolean) -> Unit = { _, _ -> },
    onAddMagnet: (String, Boolean) -> Unit = { _, _ -> },
    onUpdateSettings: ((SettingsUi) -> SettingsUi) -> Unit = { },
    onWhitelistDoze: () -> String = { "Doze whitelist requested via Shizuku" },
    onSilentSelfUpdate: () -> String = { "Silent APK update triggered via Shizuku" }
) {
    // initialTab is read only on the first composition, because later values are ignored by
    // remember.
    val selectedTab = remember { mutableIntStateOf(initialTab) }
    // The category filter starts at "All".
    val selectedCategory = remember { mutableStateOf("All") }
    // Null means no download is open for inspection.
    val inspectedDownloadId = remember { mutableStateOf<Long?>(null) }
    val activePickerUrl = remember { mutableStateOf<String?>(null) }
    // Passed down so child content can reach the Android context.
    val context = LocalContext.current
    
    // Upstream version check state
    val availableUpdate = remember { mutableStateOf<UpdateCheckResult.UpdateAvailable?>(null) }
    // Kept separate from availableUpdate, so the dialog can be dismissed while the found update
    // stays known to the top bar.
    val showUpdateDialog = remember { mutableStateOf(false) }

    // Perform update check upon launch
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into the composition, and the check runs on the
        // IO dispatcher. It sees the state captured at that first composition.
        withContext(Dispatchers.IO) {
            checkForUpdate(state, availableUpdate, showUpdateDialog)
        }
    }

    // A pending shared URL takes priority over the picker URL
    val sheetUrl = pendingUrl ?: activePickerUrl.value

    // Theme style and dark mode come from settings, so changing either recomposes the whole tree.
    TalsaTiaTheme(styleId = state.settings.themeId, mode = state.settings.darkMode) {
        // InnerPaddingContent returns a function of the scaffold padding, which is applied
        // immediately to the padding the Scaffold supplies.
        Scaffold(
            topBar = {
                TalsaTiaAppTopBar(availableUpdate, showUpdateDialog, selectedTab)
            },
            bottomBar = {
                NavigationBar { TalsaTiaAppNavigationItems(selectedTab) }
            }
        ) { padding ->
            InnerPaddingContent(
                state = state,
                repository = repository,
                onAddDownload = onAddDownload,
                onTogglePauseResume = onTogglePauseResume,
                onRetryDownload = onRetryDownload,
                onCancelDownload = onCancelDownload,
                onAddMagnet = onAddMagnet,
                onToggleQueue = onToggleQueue,
                onUpdateSettings = onUpdateSettings,
                onWhitelistDoze = onWhitelistDoze,
                onSilentSelfUpdate = onSilentSelfUpdate,
                sheetUrl = sheetUrl,
                selectedTab = selectedTab,
                selectedCategory = selectedCategory,
                inspectedDownloadId = inspectedDownloadId,
                activePickerUrl = activePickerUrl,
                onClearPendingSharedUrl = onClearPendingSharedUrl,
                showUpdateDialog = showUpdateDialog,
                availableUpdate = availableUpdate,
                context = context
            )(padding)
        }
    }
}
