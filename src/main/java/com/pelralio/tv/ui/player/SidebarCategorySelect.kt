/*
 * Click callback that makes its fixed category the selected sidebar category, overwriting any
 * previous choice.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState

internal class SidebarCategorySelect(
    private val category: String,
    private val selectedSidebarCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedSidebarCategory.value = category
    }
}
