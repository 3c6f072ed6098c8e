/*
 * Renders the player's top bar only from values the caller has already resolved (the channel, its
 * favorite flag and the now/next programmes), so nothing here reads the repository. The
 * repository, scope and favoriteVersion state are only passed through to FavoriteSetAction, which
 * becomes the favorite button's click handler. FavoriteIcon draws the button's content for the
 * current flag.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import kotlinx.coroutines.CoroutineScope

/**
 * Bar with the playing channel: back button, the channel name, the EPG now/next titles when the
 * guide has them, and the favorite toggle.
 */
@Composable
internal fun PlayerChannelInfo(
    channel: Channel,
    isFavorite: Boolean,
    nowProgram: EpgProgram?,
    nextProgram: EpgProgram?,
    scope: CoroutineScope,
    repository: DataRepository,
    favoriteVersion: MutableState<Int>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xCC14161F))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back is the caller's onBack; the bar does not handle navigation itself.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White)
        }
        // weight(1f) gives the text column all the width left after the two buttons, so each
        // line's ellipsis applies at that width.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(
                text = channel.name,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            // A channel without guide data (no tvg id or no programme now) shows no EPG lines.
            if (nowProgram != null) {
                // Each guide line is shown independently, so a next programme still appears when
                // there is no current one.
                Text(
                    text = "Ahora: ${nowProgram.title}",
                    color = Color(0xFFA0A5BA),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown only when the guide has a following programme for this channel.
            if (nextProgram != null) {
                Text(
                    text = "Siguiente: ${nextProgram.title}",
                    color = Color(0xFFA0A5BA),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Rebuilt when the flag changes, so each tap writes the inverse of the shown state.
        IconButton(onClick = remember(isFavorite, channel, scope, repository) {
            // favoriteVersion is passed as the MutableState object, not its value. The action can
            // therefore reach the same counter that PlayerScreen uses as a key for its
            // favoriteIds.
            FavoriteSetAction(isFavorite, channel, scope, repository, favoriteVersion)
        }) {
            // FavoriteIcon(isFavorite) yields a composable function, and it is called at once
            // inside the button.
            FavoriteIcon(isFavorite)()
        }
    }
}
