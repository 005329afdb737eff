/*
 * Turns a per-item key function into an index lookup over the held list of streams.
 */
package com.talsatia.downloadmanager.ui.components

import com.talsatia.downloadmanager.core.ProbedStreamUi

private class ItemsKeyAccessor(
    private val key: (ProbedStreamUi) -> Any?,
    private val items: List<ProbedStreamUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
