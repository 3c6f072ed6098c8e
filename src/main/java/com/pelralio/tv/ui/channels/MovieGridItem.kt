package com.pelralio.tv.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelralio.tv.data.Channel
import com.pelralio.tv.ui.ChannelLogo

/**
 * Poster card of one channel in a grid: the logo in a 2:3 frame with a heart in its corner, the
 * name below. Callers name the favorite toggle onLongClick or onToggleFavorite; both a long press
 * and the heart call it. The heart flips at once, since the channel object may be rewritten in
 * place without a new list being emitted.
 */
@Composable
fun MovieGridItem(
    channel: Channel,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    onToggleFavorite: () -> Unit = onLongClick,
) {
    // Keyed on the flag too: a Channel is changed in place when toggled, so the same object would
    // still equal itself and the state would keep its old value.
    var isFavorite by remember(channel, channel.isFavorite) { mutableStateOf(channel.isFavorite) }
    // Focus drives only the card's background and border, not its content.
    var isFocused by remember { mutableStateOf(false) }
    // One lambda serves both the long press and the heart, so both call the callback and flip the
    // local state the same way.
    val toggle = {
        onToggleFavorite()
        isFavorite = !isFavorite
    }
    // background and border come before padding, so they cover the whole card. onFocusChanged sits
    // before combinedClickable, so it sees the focus target that the clickable adds.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isFocused) Color(0xFF2C2F40) else Color(0xFF1A1C29), RoundedCornerShape(8.dp))
            .border(2.dp, if (isFocused) Color(0xFFFF5722) else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .combinedClickable(onClick = onClick, onLongClick = toggle)
            .padding(6.dp)
    ) {
        // A 2:3 frame: a 120 dp wide card gets a 180 dp tall poster area.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
            ChannelLogo(channel.logoUrl, channel.name)
            // The heart is drawn after the logo, so it lies on top. It handles its own clicks, so
            // tapping it does not also open the channel.
            IconButton(onClick = toggle, modifier = Modifier.align(Alignment.TopEnd).size(32.dp)) {
                Icon(
                    imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) "Quitar de favoritos" else "Agregar a favoritos",
                    tint = if (isFavorite) Color.Red else Color.White,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
        // Up to two lines, since poster cards are narrow and titles often run long.
        Text(
            text = channel.name,
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
