/*
 * Draws one category row of a lazy list. The row is a full-width, 48dp clickable box whose
 * background, text color and font weight show whether it is the shared selected category, followed
 * by a thin divider. A click runs an action given this category and the shared selection state,
 * and that action is remembered per category. A selected row also gets a narrow accent bar on its
 * left edge.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Item de categoria selecionável, com barra indicadora quando ativo.
internal class SelectableCategoryItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Categories are compared as strings by value, so repeated names in the list would all
        // show as selected at once.
        val isSelected = category == selectedCategory.value

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(if (isSelected) Color(0xFF2C2F40) else Color.Transparent)
                .clickable(
                    onClick = remember(category) {
                        // Keyed on the category, so the same handler is reused across
                        // recompositions until this index holds another category.
                        CategorySelectAction(category, selectedCategory)
                    }
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // The bar is drawn only when the row is selected. The CenterStart alignment puts it at
            // the left edge, and the text's 12dp start padding keeps it clear of the 4dp bar.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .background(Color(0xFFFF5722))
                )
            }

            // Long names wrap to two lines at most, then end with an ellipsis.
            Text(
                text = category,
                modifier = Modifier.padding(start = 12.dp, end = 8.dp),
                color = if (isSelected) Color.White else Color(0xFFA0A5BA),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF222533))
    }
}
