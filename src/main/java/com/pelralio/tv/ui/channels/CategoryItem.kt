/*
 * Draws one 48 dp row of a category column for the TV remote: the highlight and an orange bar mark
 * the selected entry, and a press on the right arrow moves focus straight to the given target
 * instead of the default directional search.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One entry of the category list. focusRequester, when given, is attached so focus can be moved
 * to this entry; moving right from it goes to nextRequester (the channel grid).
 */
@Composable
fun CategoryItem(
    name: String,
    isSelected: Boolean,
    focusRequester: FocusRequester?,
    nextRequester: FocusRequester,
    onClick: () -> Unit,
) {
    // The focus requester is attached only when one is passed, so callers can give one to a single
    // entry, such as the selected one, and leave the others without.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties { right = nextRequester }
            .background(if (isSelected) Color(0xFF2C2F40) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        // The Box aligns its children to CenterStart, so the bar sits on the left edge, and the
        // text drawn after it starts 12 dp in, clear of the bar.
        if (isSelected) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(Color(0xFFFF5722)))
        }
        // Kept to one line with an ellipsis, so a long name cannot grow the fixed 48 dp row.
        Text(
            text = name,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isSelected) Color.White else Color(0xFFA0A5BA),
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp, end = 8.dp)
        )
    }
}
