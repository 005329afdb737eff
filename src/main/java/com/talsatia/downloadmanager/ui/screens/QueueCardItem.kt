/*
 * Draws one lazy-list queue entry as a full-width Material 3 card, picking the entry by index and
 * handing it and the toggle callback to QueueCardContent.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talsatia.downloadmanager.core.QueueUi

class QueueCardItem(
    private val items: List<QueueUi>,
    private val onToggleQueue: (QueueUi, Boolean) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Index must be below items.size, or this throws IndexOutOfBoundsException.
        val ui = items[index]
        androidx.compose.material3.Card(modifier = Modifier.fillMaxWidth()) {
            QueueCardContent(ui, onToggleQueue)
        }
    }
}
