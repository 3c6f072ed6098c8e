/*
 * Draws one entry of the group list. The entry at idx is taken as a group name and compared with
 * the current selection to pick its look, and a click asks the view model to select that group. A
 * selected entry gets a darker background, an orange 4 dp bar on its left edge and bold white
 * text. Other entries stay transparent with muted, normal-weight text. Each entry is followed by a
 * thin divider.
 */
package com.pelralio.tv.ui.channels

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class GroupChipContent(
    private val items: List<*>,
    private val viewModel: ChannelsViewModel,
    private val selectedGroup: androidx.compose.runtime.State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // This expects items to hold a String at idx; any other type throws ClassCastException.
        val group      = items[idx] as String
        // Reading selectedGroup.value during composition subscribes this entry to the state, so
        // composed entries recompose and re-highlight when the selection changes.
        val isSelected = group == selectedGroup.value
        Box(
            modifier         = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(if (isSelected) Color(0xFF2C2F40) else Color.Transparent)
                .clickable { viewModel.selectGroup(group) },
            contentAlignment = Alignment.CenterStart
        ) {
            // The bar and the text both sit at the start of the Box; the text's 12 dp start
            // padding keeps it clear of the 4 dp bar.
            if (isSelected) {
                Box(Modifier.width(4.dp).fillMaxHeight().background(Color(0xFFFF5722)))
            }
            Text(
                text       = group,
                style      = MaterialTheme.typography.bodyMedium,
                color      = if (isSelected) Color.White else Color(0xFFA0A5BA),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines   = 2,
                overflow   = TextOverflow.Ellipsis,
                modifier   = Modifier.padding(start = 12.dp, end = 8.dp)
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF222533))
    }
}
