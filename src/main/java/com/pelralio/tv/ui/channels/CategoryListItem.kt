/*
 * Draws one category entry of a lazy list by index. An entry counts as selected when its name
 * equals the current group value, and the click handler selects that group on the view model.
 */
package com.pelralio.tv.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class CategoryListItem(
    private val items: List<String>,
    private val categoriesFocusRequester: FocusRequester,
    private val gridFocusRequester: FocusRequester,
    private val viewModel: ChannelsViewModel,
    private val selectedGroup: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val isSel = category == selectedGroup.value
        // Only the selected entry gets the categories focus requester, so that requester always
        // points at the current group.
        val fr = if (isSel) categoriesFocusRequester else null
        // The click handler is remembered per view model and category, so it is rebuilt only when
        // either of them changes.
        CategoryItem(
            name = category,
            isSelected = isSel,
            focusRequester = fr,
            nextRequester = gridFocusRequester,
            onClick = remember(viewModel, category) { ChannelsSelectGroup(viewModel, category) }
        )
    }
}
