/*
 * Supplies fixed composable lambdas for the app shell's bottom-bar and top-bar slots. Each is a
 * val of an object, so it is built once on first use and every read returns that same instance.
 */
package com.talsatia.downloadmanager.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Slot contents of the app shell: the icon and label of each bottom-bar tab (in the order of
 * InnerPaddingContent's tabs 0 to 4), the top bar's title and its Credits action icon.
 */
internal object AppShellSlots {
    /**
     * Tab icons carry no content description; the matching label lambda gives each tab its text.
     */
    val firstTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Download, contentDescription = null) }
    val firstTabLabel: @Composable () -> Unit = { Text("Downloads") }
    val secondTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.VideoLibrary, contentDescription = null) }
    val secondTabLabel: @Composable () -> Unit = { Text("Grabber") }
    val thirdTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Hub, contentDescription = null) }
    val thirdTabLabel: @Composable () -> Unit = { Text("Torrents & RSS") }
    val fourthTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Schedule, contentDescription = null) }
    val fourthTabLabel: @Composable () -> Unit = { Text("Queues & Scheduler") }
    val fifthTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = null) }
    val fifthTabLabel: @Composable () -> Unit = { Text("Settings & Updater") }
    val topBarTitle: @Composable () -> Unit = { Text("TalsaTia") }
    /**
     * The Credits icon stands without a label, so it carries its own content description.
     */
    val topBarActionIcon: @Composable () -> Unit = { Icon(Icons.Filled.Info, contentDescription = "Credits") }
}
