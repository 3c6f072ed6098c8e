/*
 * Draws one channel row: a 32dp logo, the channel name filling the free width, and a heart button
 * that toggles the favorite. Favorite state comes from the caller's favoriteIds set, matched by
 * channel id, and selection only changes the name's color. A press launches a repository write in
 * the caller's scope. The icon changes only when the caller recomposes the row with an updated
 * set.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.ui.ChannelLogo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ChannelRowContent(
    channel: Channel,
    isSelected: Boolean,
    favoriteIds: Set<Int>,
    repository: DataRepository,
    scope: CoroutineScope
) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(32.dp)) {
            ChannelLogo(channel.logoUrl, channel.name)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Row weight 1f gives the name the width left after the logo, spacer and button, so a long
        // name is clipped to one line instead of pushing the heart out.
        Text(
            text = channel.name,
            modifier = Modifier.weight(1f),
            color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
        val isFavorite = favoriteIds.contains(channel.id)
        // Keying on isFavorite rebuilds the handler when the set changes; without that key the
        // lambda would keep the old value and keep writing the same flag.
        IconButton(
            onClick = remember(isFavorite, channel, scope, repository) {
                {
                    // Toggle the channel's favorite flag in the repository
                    scope.launch {
                        repository.updateFavorite(channel.id, !isFavorite)
                    }
                }
            }
        ) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = null
            )
        }
    }
}
