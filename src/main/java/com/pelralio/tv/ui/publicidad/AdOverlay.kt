package com.pelralio.tv.ui.publicidad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.pelralio.tv.data.PublicidadController

/**
 * Draws the ad PublicidadController shows, above every screen: an image (Coil) or the controller's
 * ExoPlayer for a video, full screen, or a small audio badge for an audio ad. The controller owns
 * the player, its timers and repetitions; the overlay only draws and hands on the user's close.
 * Nothing is drawn while no ad is visible.
 */
@Composable
fun AdOverlay() {
    val ad = PublicidadController.activeAd
    if (!PublicidadController.isAdVisible || ad == null) return

    val isAudio = ad.mediaType == "audio"
    Box(
        modifier = if (isAudio) Modifier.fillMaxSize() else Modifier.fillMaxSize().background(Color.Black)
    ) {
        when (ad.mediaType) {
            "video" -> AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        useController = false
                        player = PublicidadController.adPlayer
                    }
                },
                update = { view -> view.player = PublicidadController.adPlayer },
                onRelease = { view -> view.player = null },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "Publicidad" }
            )
            "audio" -> Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Publicidad",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                    .padding(12.dp)
                    .size(32.dp)
            )
            // The URL is cleaned as the preload cleaned it, so the image comes from Coil's cache.
            else -> AsyncImage(
                model = ad.mediaUrl.trim().replace(" ", "%20"),
                contentDescription = "Publicidad",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        }
        if (ad.showCloseButton) {
            IconButton(
                onClick = { PublicidadController.closeActiveAdByUser() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape)
            ) {
                AdOverlayCloseIcon()
            }
        }
    }
}
