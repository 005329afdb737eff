/*
 * Draws one stream option as a full-width rounded card that selects its stream when tapped. The
 * card compares its stream with the shared selection state to choose a stronger fill and a thicker
 * primary border, then hands the selected flag and the stream to StreamPickContent for the inner
 * content.
 */
package com.talsatia.downloadmanager.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.core.ProbedStreamUi

@Composable
internal fun LazyItemScope.StreamOptionCard(
    items: List<ProbedStreamUi>,
    index: Int,
    selectedStream: MutableState<ProbedStreamUi?>
) {
    // The index must lie within items, or this lookup throws.
    val stream = items[index]
    val sel = selectedStream.value
    // A stream counts as selected when both its URL and its label match
    val selected = sel?.url ==stream.url && sel?.label == stream.label
    val cardShape = RoundedCornerShape(12.dp)
    val containerColor = if (selected) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = .55f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .7f)
    }
    val border = BorderStroke(
        width = if (selected) 1.5.dp else 1.dp,
        color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f)
        }
    )
    // Remembered per stream, so the same lambda is reused across recompositions until the item at
    // this index changes; writing the shared state makes the cards that read it recompose with the
    // new highlight.
    val cardClick: () -> Unit = remember(stream) {
        { selectedStream.value = stream }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = cardClick),
        shape = cardShape,
        color = containerColor,
        border = border
    ) {
        StreamPickContent(selected, stream)
    }
}
