/*
 * Renders the app's screens from one sample state for design-time previews. Most functions show
 * the full app content, each opening at a different tab index from 0 to 5; one shows only the
 * progress inspector sheet for a single download, wrapped in the theme. Every call builds a fresh
 * sample state.
 */
package com.talsatia.downloadmanager.ui.preview

import androidx.compose.runtime.Composable
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.ui.TalsaTiaAppContent
import com.talsatia.downloadmanager.ui.screens.ProgressInspectorSheet
import com.talsatia.downloadmanager.ui.theme.TalsaTiaTheme

/** Preview composables rendering the main screens with sample data. */
@Composable
fun MainDownloadsDashboardPreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 0)
}

@Composable
fun ProgressInspector128ThreadsPreview() {
    // first() throws if the sample state has no downloads.
    val sample = MdmRepository.sampleInitialState().downloads.first()
    TalsaTiaTheme("classic", "dark") {
        // The four callbacks do nothing, so taps in the preview change no state.
        ProgressInspectorSheet(sample, {}, {}, {}, { _ -> })
    }
}

@Composable
fun TorrentSwarmInspectorPreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 2)
}

@Composable
fun VideoAndBatchGrabberPreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 1)
}

@Composable
fun QueuesAndSchedulerPreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 3)
}

@Composable
fun SettingsShizukuUpdaterPreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 4)
}

@Composable
fun CreditsPagePreview() {
    TalsaTiaAppContent(state = MdmRepository.sampleInitialState(), initialTab = 5)
}
