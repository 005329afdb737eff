/*
 * Draws the filled cloud-download Material icon, described for accessibility as Download Video,
 * for the grabber's floating button.
 */
package com.talsatia.downloadmanager.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadVideoIcon() {
    Icon(
        imageVector = Icons.Default.CloudDownload,
        contentDescription = "Download Video",
    )
}
