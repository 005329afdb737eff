/*
 * Shows a connection count as the number followed by T, bold when active and normal otherwise.
 */
package com.talsatia.downloadmanager.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ConnectionsLabel(conns: Int, active: Boolean) {
    Text(
        text = "${conns}T",
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
    )
}
