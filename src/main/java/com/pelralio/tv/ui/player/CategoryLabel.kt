/*
 * Renders one category name as single-line text, tinted with the theme's primary color when
 * selected and white otherwise, with 12 dp horizontal and 8 dp vertical padding.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both values are fixed at construction, so showing a new selection state needs a new instance.
 */
class CategoryLabel(
    private val isCatSelected: Boolean,
    private val category: String
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = category,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isCatSelected) MaterialTheme.colorScheme.primary else Color.White,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }

}
