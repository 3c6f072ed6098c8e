/*
 * Focus callback for one sidebar category that mirrors its focus flag and selects the category
 * when it gains focus.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CategoryFocusChange(
    private val category: String,
    private val isCatFocused: MutableState<Boolean>,
    private val selectedSidebarCategory: MutableState<String>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        isCatFocused.value = it.isFocused
        // Losing focus keeps the selection.
        if (it.isFocused) {
            selectedSidebarCategory.value = category
        }
    }
}
