package com.pelralio.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * The video: a media3 PlayerView showing [exoPlayer], with the buffering spinner, the
 * reconnection message and the rewind/forward marks drawn over it.
 */
@Composable
internal fun PlayerVideo(
    exoPlayer: ExoPlayer,
    useController: Boolean,
    isBuffering: Boolean,
    errorMessage: String?,
    showRewindAnimation: Boolean,
    showForwardAnimation: Boolean,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { ctx -> PlayerView(ctx) },
            update = { view ->
                view.player = exoPlayer
                view.useController = useController
            },
            // The view lets go of the player when it leaves, so the released player is not kept.
            onRelease = { view -> view.player = null },
            modifier = Modifier.fillMaxSize()
        )
        if (isBuffering) {
            CircularProgressIndicator(color = Color.White)
        }
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color.White,
                modifier = Modifier.background(Color(0xCC000000)).padding(12.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (showRewindAnimation) {
            Text(
                text = "-10s",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterStart).padding(32.dp),
                style = MaterialTheme.typography.headlineMedium
            )
        }
        if (showForwardAnimation) {
            Text(
                text = "+10s",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterEnd).padding(32.dp),
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }
}
