/*
 * Builds a Compose screen of two cards, one for grabbing media from a page link and one for
 * generating batch download links. The grabber card passes a link to onOpenFormatPicker, either
 * from the typed text or from the embedded VideoGrabberWebView. It can also run
 * repository.updateExtractors in a coroutine, and two state flags drive the button spinner and a
 * status banner. The batch card rewrites a template string into five URLs and hands them to
 * onQueueUrls. Every piece of state is held with remember, so it lasts across recompositions but
 * resets when the screen leaves composition.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.browser.LinkParser
import com.talsatia.downloadmanager.browser.VideoGrabberWebView
import com.talsatia.downloadmanager.core.MdmRepository
import kotlinx.coroutines.launch

/**
 * The repository is used only for updateExtractors. The real actions of the screen, opening the
 * format picker and queueing downloads, are done by the caller through the two callbacks.
 */
@Composable
fun GrabberScreen(
    repository: MdmRepository,
    onOpenFormatPicker: (String) -> Unit,
    onQueueUrls: (List<String>) -> Unit,
    modifier: Modifier = Modifier
) {
    // The text field, the extract button and the embedded browser's starting page all read this
    // one value.
    var videoPageUrl by remember { mutableStateOf("") }
    // The default holds the exact "[01-10]" token that the batch button replaces literally, so the
    // template works as soon as the screen opens.
    var batchPattern by remember { mutableStateOf("https://mirror.example.org/part[01-10].rar") }
    var showEmbeddedBrowser by remember { mutableStateOf(false) }
    // This flag stops a second update from starting while one is running, and it swaps the button
    // icon for a spinner.
    var isUpdatingExtractors by remember { mutableStateOf(false) }
    // Null hides the status banner entirely, and any non-null text shows it.
    var extractorStatus by remember { mutableStateOf<String?>(null) }
    // Coroutines started from this scope are tied to the composition and are cancelled when the
    // screen is removed.
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Title + extractor update row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Universal Media Grabber",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )

                        OutlinedButton(
                            onClick = {
                                if (!isUpdatingExtractors) {
                                    // The flag is set before launching, so a repeated tap during
                                    // the same update is ignored by the guard above.
                                    isUpdatingExtractors = true
                                    // The old message is cleared so the banner disappears while
                                    // the new update runs.
                                    extractorStatus = null
                                    scope.launch {
                                        try {
                                            // The returned version is put straight into the banner
                                            // text. For example, a result of 42 shows "Extractors
                                            // updated (v42)".
                                            val version = repository.updateExtractors()
                                            extractorStatus = "Extractors updated (v$version)"
                                        } catch (e: Exception) {
                                            // A null exception message is shown through the string
                                            // template as the word "null".
                                            extractorStatus = "Update failed: ${e.message}"
                                        } finally {
                                            // The flag is reset in finally, so the button becomes
                                            // usable again after a success or a failure.
                                            isUpdatingExtractors = false
                                        }
                                    }
                                }
                            },
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // Only the leading graphic changes while an update runs; the button
                            // label stays the same.
                            if (isUpdatingExtractors) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(14.dp).width(14.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(
                                    Icons.Default.Update,
                                    contentDescription = null,
                                    modifier = Modifier.height(16.dp)
                                )
                            }
                            Spacer(Modifier.width(4.dp))
                            Text("Update Extractors")
                        }
                    }

                    Text(
                        "Download from YouTube, TikTok (No Watermark), Instagram Reels, Facebook, X/Twitter, or any web video stream in full quality or as MP3.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Extractor status banner
                    extractorStatus?.let { msg ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(6.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            // The banner shows the latest result until the next update clears it.
                            Text(
                                msg,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    // A single-line field, so pasted text with line breaks still edits as one
                    // line.
                    OutlinedTextField(
                        value = videoPageUrl,
                        onValueChange = { videoPageUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Video Page URL (Instagram, TikTok, YouTube...)", style = MaterialTheme.typography.bodySmall) },
                        placeholder = { Text("https://www.tiktok.com/@user/video/...", style = MaterialTheme.typography.labelSmall) },
                        singleLine = true
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This row pairs the main extract action with a toggle for the embedded
                        // browser.
                        Button(
                            onClick = { 
                                val extracted = LinkParser.extractFirstUrl(videoPageUrl) ?: videoPageUrl.trim()
                                if (extracted.isNotBlank()) {
                                    onOpenFormatPicker(extracted)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Text("Extract Direct MP4 / MP3 Link")
                        }

                        // Each tap flips the flag, which adds or removes the embedded browser
                        // below.
                        OutlinedButton(
                            onClick = { showEmbeddedBrowser = !showEmbeddedBrowser },
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Text("Sniffer")
                        }
                    }

                    // The WebView is composed only while the toggle is on. Turning it off removes
                    // it, and its page is not kept.
                    if (showEmbeddedBrowser) {
                        Text(
                            "Built-In Browser Sniffer (Floats 'Download Video' when playing media):",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // When the field is blank, the browser starts at the mobile YouTube site;
                        // otherwise it starts at the untrimmed field text. Links it reports go to
                        // the format picker with no blank check.
                        VideoGrabberWebView(
                            initialUrl = if (videoPageUrl.isBlank()) "https://m.youtube.com" else videoPageUrl,
                            onExtractLink = { extractedUrl ->
                                onOpenFormatPicker(extractedUrl)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(320.dp)
                        )
                    }
                }
            }
        }

        item {
            // The second list item is independent of the grabber card and shares only the outer
            // spacing.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This is a heading only; the card's behaviour is in the button below.
                    Text("Batch Pattern Generator & Click'n'Load 2", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Expand numeric [01-10] or alphabetic ranges, or receive Click'n'Load 2 packages on 127.0.0.1:9666.", style = MaterialTheme.typography.bodySmall)
                    // Edits go into batchPattern, which is read only when the button is tapped.
                    OutlinedTextField(
                        value = batchPattern,
                        onValueChange = { batchPattern = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("URL Template Range") }
                    )
                    // The button always makes exactly five links, for i from 1 to 5, by swapping
                    // every literal "[01-10]" for a two-digit number. For example, i = 3 turns
                    // "part[01-10].rar" into "part03.rar". The bounds written inside the brackets
                    // are not read, and a template without that exact token yields five identical
                    // copies.
                    Button(
                        onClick = {
                            val expanded = (1..5).map { i ->
                                batchPattern.replace("[01-10]", "%02d".format(i))
                            }
                            onQueueUrls(expanded)
                        }
                    ) {
                        // The label matches the fixed count of five produced above.
                        Text("Generate 5 Batch Links")
                    }
                }
            }
        }
    }
}
