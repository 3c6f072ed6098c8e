/*
 * Shows one category as a chip in a lazy list. The chip is marked selected when its text equals
 * the shared selected category. Clicking it runs an action that is given this category and the
 * shared selection state.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Chip de categoria com o handler de seleção memorizado por categoria.
internal class CategoryChipItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val category = items[index]
        CategoryChip(
            text = category,
            isSelected = category == selectedCategory.value,
            onClick = remember(category) {
                // Remembering this per category keeps one handler instance across recompositions
                // until the category at this index changes.
                CategorySelectAction(category, selectedCategory)
            }
        )
    }
}
