/*
 * Builds the top app bar from slot content plus two actions driven by state shared with the rest
 * of the app shell. When availableUpdate holds a result, an update button appears, and clicking it
 * sets showUpdateDialog to true; checkForUpdate fills both of these states. The trailing icon sets
 * selectedTab to 5, one past the bottom tab indices 0–4.
 */
package com.talsatia.downloadmanager.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.updater.UpdateCheckResult

/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TalsaTiaAppTopBar(
    availableUpdate: MutableState<UpdateCheckResult.UpdateAvailable?>,
    showUpdateDialog: MutableState<Boolean>,
    selectedTab: MutableIntState
) {
    TopAppBar(
        title = AppShellSlots.topBarTitle,
        actions = {
            val update = availableUpdate.value
            if (update != null) {
                Button(
                    onClick = { showUpdateDialog.value = true },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "🚀 Update v${update.version}",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            IconButton(
                onClick = { selectedTab.intValue = 5 },
                content = AppShellSlots.topBarActionIcon
            )
        }
    )
}
