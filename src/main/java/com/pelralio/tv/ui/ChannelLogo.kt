package com.pelralio.tv.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.SubcomposeAsyncImage

/**
 * Channel logo loaded by Coil, filling its parent. While it loads, and when the URL is missing or
 * fails, a TV icon stands in its place.
 */
@Composable
fun ChannelLogo(logoUrl: String?, name: String, modifier: Modifier = Modifier) {
    // A null or blank URL becomes a null model, so Coil shows the error icon without a request.
    // fillMaxSize needs the parent to bound the size.
    SubcomposeAsyncImage(
        model = logoUrl?.takeIf { it.isNotBlank() },
        contentDescription = name,
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        loading = { Icon(Icons.Default.Tv, null, Modifier.fillMaxSize(), Color(0xFFA0A5BA)) },
        error = { Icon(Icons.Default.Tv, null, Modifier.fillMaxSize(), Color(0xFFA0A5BA)) }
    )
}
