package com.talsatia.downloadmanager.ui

import androidx.compose.runtime.Composer
import com.talsatia.downloadmanager.core.MdmRepository
import com.talsatia.downloadmanager.core.MdmUiState

/**
 * Wraps the captured screen values as a (Composer, Int) function. Each call forwards the same
 * captured values and bit fields, so only the composer and the int passed in differ between calls.
 */
class TalsaTiaAppLambda3(
    private val state: MdmUiState,
    private val repository: MdmRepository,
    private val index: Int,
    private val text: String,
    private val onBack: () -> Unit,
    private val content: (Any?, Any?, Any?, Any?) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onChange: (Boolean) -> Unit,
    private val content1: (Any?, Any?) -> Unit,
    private val content2: (Any?, Any?) -> Unit,
    private val content3: (Any?, Any?) -> Unit,
    private val onAction: (() -> Unit) -> Unit,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val bits0: Int,
    private val bits1: Int,
    private val bits2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        talsaTiaAppLambda(state, repository, index, text, onBack, content, onSelect, onChange, content1, content2, content3, onAction, onStart, onStop, bits0, bits1, bits2, p1, p2)
    }
}
