/*
 * Fills a row with a download icon, an 8 dp gap and a bold label naming the selected stream's
 * quality and the chosen thread count. Both states are read on each composition, so the label
 * follows changes to either one.
 */
package com.talsatia.downloadmanager.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.ProbedStreamUi

@Composable
fun RowScope.StartDownloadButton(
    selectedStream: MutableState<ProbedStreamUi?>,
    selectedConnections: MutableIntState
) {
    Icon(Icons.Default.Download, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    val currentStream = selectedStream.value
    // Prefer the explicit quality, then a resolution found in the label, then the format/extension
    val qualityStr = currentStream?.quality?.takeIf {
        it.isNotBlank()
    } ?: run {
        // Only these five resolutions are recognized, matched ignoring case, and the first in list
        // order wins; for example, a label "HD 720P" yields "720p". With no match, mp3 streams
        // show MP3, others show their uppercased extension, and MP4 is used when there is no
        // extension or no stream at all.
        currentStream?.label?.let { lbl ->
            listOf("360p", "720p", "1080p", "1440p", "2160p").firstOrNull { lbl.contains(it, true) }
        } ?: if (currentStream?.formatKind == "mp3") "MP3" else currentStream?.ext?.uppercase() ?: "MP4"
    }
    val connsStr = selectedConnections.intValue
    Text("Start Download ($qualityStr • $connsStr Threads)", fontWeight = FontWeight.Bold)
}
