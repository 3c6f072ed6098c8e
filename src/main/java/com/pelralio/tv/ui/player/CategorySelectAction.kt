package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState

/**
 * Selects [category] as the current playlist filter.
 */
internal class CategorySelectAction(
    private val category: String,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    /**
     * Runs on every invocation; choosing the already selected category simply writes the same
     * value again.
     */
    override fun invoke() { selectedCategory.value = category }
}
