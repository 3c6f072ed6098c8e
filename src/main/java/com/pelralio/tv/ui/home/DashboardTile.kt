/*
 * Draws one dashboard tile from a DashboardTileData value. It is a fixed-height Card whose click
 * runs the tile's own handler, filled by a Column that paints the tile's two-color gradient and
 * stacks the icon above the two text lines. Focus comes from an interaction source that the card
 * itself feeds, so each focus change recomputes the border with no other state involved.
 */
package com.pelralio.tv.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One dashboard card: the tile's gradient, its icon in the accent color, title and subtitle. The
 * border takes the accent color while the card holds focus, so a remote control shows where it is.
 */
@Composable
fun DashboardTile(tile: DashboardTileData, modifier: Modifier = Modifier) {
    // Remembered so the same source survives recompositions. A new source on each pass would lose
    // the focus the card had already reported.
    val interactionSource = remember { MutableInteractionSource() }
    // True while the card holds focus and false otherwise. Reading it here makes the border
    // recompose on every change.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The card gets the same interactionSource, so its focus events are the ones collected above.
    // Its height is fixed at 140.dp and its width comes from the parent.
    Card(
        onClick = tile.onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(140.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(2.dp, if (isFocused) tile.accentColor else Color.Transparent),
        interactionSource = interactionSource
    ) {
        // SpaceBetween pins the icon to the top and the text block to the bottom of the 140.dp
        // card, leaving the free space between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(tile.bgStartColor, tile.bgEndColor)))
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // With a null contentDescription the icon is treated as decorative, and the card is
            // described by its text.
            Icon(
                imageVector = tile.icon,
                contentDescription = null,
                tint = tile.accentColor,
                modifier = Modifier.size(40.dp)
            )
            // Both lines stop at one line with an ellipsis, so a long title or subtitle cannot
            // grow the block past the card's fixed height.
            Column {
                Text(
                    text = tile.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = tile.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
