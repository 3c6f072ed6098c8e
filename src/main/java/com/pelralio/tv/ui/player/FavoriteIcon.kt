/*
 * Draws a 22 dp favorite heart: filled and red when the item is a favorite, outlined and gray
 * otherwise, labelled for accessibility.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The flag is read only at construction, so the icon changes only when the caller builds a new
 * instance with the new value.
 */
class FavoriteIcon(
    private val isItemFav: Boolean
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isItemFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = "Favorito",
            tint = if (isItemFav) Color.Red else Color.Gray,
            modifier = Modifier.size(22.dp)
        )
    }

}
