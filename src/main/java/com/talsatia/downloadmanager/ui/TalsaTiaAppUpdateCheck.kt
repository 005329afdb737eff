/*
 * Picks an update channel from settings, checks it against the running build's version name, and
 * publishes any available update to the shared UI state.
 */
package com.talsatia.downloadmanager.ui

import androidx.compose.runtime.MutableState
import com.talsatia.downloadmanager.BuildConfig
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.updater.UpdateChannel
import com.talsatia.downloadmanager.updater.UpdateChannelManager
import com.talsatia.downloadmanager.updater.UpdateCheckResult

internal suspend fun checkForUpdate(
    state: MdmUiState,
    availableUpdate: MutableState<UpdateCheckResult.UpdateAvailable?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // The match is a case-insensitive substring test, so "Nightly" or "nightly builds" selects
    // NIGHTLY_BUGFIX and any other value selects STABLE.
    val channel = if (state.settings.updateChannel.contains("Nightly", ignoreCase = true)) UpdateChannel.NIGHTLY_BUGFIX else UpdateChannel.STABLE
    val updateResult = UpdateChannelManager.checkForUpdates(BuildConfig.VERSION_NAME, channel)
    // Any other result changes nothing, so an update found earlier stays shown.
    if (updateResult is UpdateCheckResult.UpdateAvailable) {
        availableUpdate.value = updateResult
        showUpdateDialog.value = true
    }
}
