/*
 * Draws one group chip for a position in a lazy list. It looks up the group name by index and
 * compares it with the current value of the shared selected-group state. It also attaches a click
 * handler built from the view model and that group. Because selectedGroup.value is read during
 * composition, every chip recomposes when the selection changes.
 */
package com.pelralio.tv.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Group chip in the channel group row; the selected group is highlighted and bold. */
internal class ChannelItemContent(
    private val items: List<String>,
    private val viewModel: ChannelsViewModel,
    private val selectedGroup: State<String>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, or the list lookup throws.
        val group = items[index]
        val isSelected = group == selectedGroup.value
        // Keyed on viewModel and group, so clickable gets the same handler object across
        // recompositions and a new one only when either changes.
        val onClick = remember(viewModel, group) { ChannelsSelectGroup(viewModel, group) }
        Box(
            modifier = Modifier
                .background(
                    if (isSelected) Color(0xFFFF5722) else Color(0xFF222536),
                    RoundedCornerShape(20.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                group,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
