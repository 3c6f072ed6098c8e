package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState

/**
 * Makes [category] the selected category.
 */
private fun SelectCategoryAction(
    category: String,
    selectedCategory: MutableState<String>
): () -> Unit =
    {
        selectedCategory.value = category
    }
