/*
 * Renders one sidebar category as a focusable card inside a LazyColumn item. Clicking sets the
 * selected sidebar category. Focus changes go to CategoryFocusChange, which also gets the
 * selection state, and key events go to BackKeyHandler with the sidebar visibility flag. Only the
 * selected row attaches the shared FocusRequester, so requesting it focuses that row.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sidebar category row: selecting it sets the sidebar category, and the row is
 * outlined while it has focus.
 */
internal class SidebarCategoryItem(
    private val items: kotlin.collections.List<String>,
    private val selectedSidebarCategory: MutableState<String>,
    private val sidebarFocusRequester: FocusRequester,
    private val showSidebarList: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes items directly, so index must be in 0 until items.size or an
        // IndexOutOfBoundsException is thrown.
        val category = items[index]
        val isSelected = category == selectedSidebarCategory.value
        // Per-row focus flag, remembered across recompositions of this item; it drives both the
        // border and the background.
        val isItemFocused = remember { mutableStateOf(false) }

        // Callbacks are remembered per category, so the same objects are reused while this row's
        // category stays the same.
        Card(
            onClick = remember(category) { SidebarCategorySelect(category, selectedSidebarCategory) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (isSelected) Modifier.focusRequester(sidebarFocusRequester) else Modifier)
                    .onFocusChanged(remember(category) { CategoryFocusChange(category, isItemFocused, selectedSidebarCategory) })
                    .onKeyEvent(remember { BackKeyHandler(showSidebarList) })
                    .border(
                        BorderStroke(2.dp, color = if (isItemFocused.value) MaterialTheme.colorScheme.primary else Color.Transparent),
                        CardDefaults.shape,
                    ),
            colors =
                CardDefaults.cardColors(
                    containerColor =
                        if (isSelected) {
                            // Selection takes priority over focus: a row that is both selected and
                            // focused keeps the translucent primary fill, and its focus border is
                            // still drawn.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                        } else if (isItemFocused.value) {
                            Color.DarkGray
                        } else {
                            Color.Transparent
                        },
                ),
        ) {
            // Bold cyan text marks the selected category whether or not the row has focus.
            Text(
                text = category,
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                fontSize = 15.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                color = if (isSelected) Color.Cyan else Color.LightGray,
            )
        }
    }
}
