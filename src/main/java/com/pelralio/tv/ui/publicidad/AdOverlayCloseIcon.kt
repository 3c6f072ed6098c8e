/*
 * Draws a white 20 dp close glyph for an ad overlay. It handles no clicks itself, so any dismiss
 * behaviour comes from whatever wraps it.
 */
package com.pelralio.tv.ui.publicidad

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AdOverlayCloseIcon() {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Cerrar publicidad",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}
