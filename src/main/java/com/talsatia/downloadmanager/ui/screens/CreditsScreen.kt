/*
 * Shows the credits as a column of text and buttons. Each button opens a link or mail address from
 * TalsaTiaCredits through an ACTION_VIEW intent.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Credits page: who made the app, how to reach them and where its code lives. */
@Composable
fun CreditsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // runCatching catches failures such as no app being able to handle the URI, so the tap does
    // nothing instead of crashing. NEW_TASK lets the start work from a context that is not an
    // activity.
    val open: (String) -> Unit = { uri ->
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Credits", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(TalsaTiaCredits.HEADLINE, style = MaterialTheme.typography.titleMedium)
        Text("Creator: ${TalsaTiaCredits.CREATOR_NAME}")
        // The button shows the plain address but opens the URI that mailtoUri returns.
        TextButton(onClick = { open(TalsaTiaCredits.mailtoUri()) }) { Text(TalsaTiaCredits.CREATOR_EMAIL) }
        TextButton(onClick = { open(TalsaTiaCredits.GITHUB_URL) }) { Text("Source code: ${TalsaTiaCredits.GITHUB_URL}") }
        TextButton(onClick = { open(TalsaTiaCredits.UPSTREAM_URL) }) { Text("Upstream: ${TalsaTiaCredits.UPSTREAM_URL}") }
        Text("Built with ${TalsaTiaCredits.BUILT_WITH}", style = MaterialTheme.typography.bodySmall)
    }
}
