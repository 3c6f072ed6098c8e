package com.pelralio.tv.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import com.pelralio.tv.ui.ChannelLogo

/**
 * One row of a vertical channel list: its number, logo, name with the program now on air (from
 * the repository's guide, when the channel has one) and a heart. The active row is highlighted.
 * The heart flips at once, since the channel object may be rewritten in place without a new list.
 */
@Composable
fun ChannelListItemVertical(
    index: Int,
    channel: Channel,
    repository: DataRepository,
    isActive: Boolean,
    onSelect: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Keyed on the flag too: a Channel is changed in place when toggled, so the same object would
    // still equal itself and the state would keep its old value.
    var isFavorite by remember(channel, channel.isFavorite) { mutableStateOf(channel.isFavorite) }
    // Starts as null, so no program line shows until the lookup returns. Keyed on tvgId, so a row
    // reused for a channel with another guide id looks up again.
    val program by produceState<EpgProgram?>(null, channel.tvgId) {
        value = repository.getCurrentProgram(channel.tvgId)
    }
    // clickable comes before padding, so the whole padded row responds to clicks and shows the
    // highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isActive) Color(0xFF2C2F40) else Color.Transparent)
            .clickable(onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The index is shown as given; whether it starts at 1 is the caller's choice.
        Text(
            text = index.toString(),
            color = if (isActive) Color(0xFFFF5722) else Color(0xFFA0A5BA),
            fontSize = 12.sp,
            modifier = Modifier.width(32.dp)
        )
        // The fixed 40 dp box bounds ChannelLogo, which fills its parent.
        Box(modifier = Modifier.size(40.dp)) {
            ChannelLogo(channel.logoUrl, channel.name)
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the name column only what is left after the number, logo and heart. A
        // long name then ellipsizes instead of pushing the heart out of view.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Without a current program the line is left out, so such rows are shorter.
            program?.let {
                Text(
                    text = it.title,
                    color = Color(0xFFA0A5BA),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The caller's toggle runs first, then the local flip. When channel.isFavorite later
        // changes, the remember key resets the state to the stored value.
        IconButton(onClick = {
            onFavorite()
            isFavorite = !isFavorite
        }) {
            Icon(
                imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = if (isFavorite) "Quitar de favoritos" else "Agregar a favoritos",
                tint = if (isFavorite) Color.Red else Color.Gray,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
