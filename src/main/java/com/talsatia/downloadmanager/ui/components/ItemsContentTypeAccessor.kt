/*
 * Turns a per-item content-type function into an index lookup over the held stream list; an index
 * outside the list throws.
 */
package com.talsatia.downloadmanager.ui.components

import com.talsatia.downloadmanager.core.ProbedStreamUi

private class ItemsContentTypeAccessor(
    private val contentType: (ProbedStreamUi) -> Any?,
    private val items: List<ProbedStreamUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
