/*
 * Renders one station as a clickable, focusable card whose whole state comes from the caller. The
 * flags are independent: isCurrentItem only recolours the card and the name, while isBuffering and
 * isPlaying pick the trailing icon. So a current station that is paused is tinted yet shows the
 * play arrow. Focus is read from an interaction source shared with the Surface, which lets D-pad
 * focus draw the outline without any state kept here.
 */
package com.pelralio.tv.ui.radio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import com.pelralio.tv.data.RadioItem
import com.pelralio.tv.theme.DarkGraySurface
import com.pelralio.tv.theme.GrayTextSecondary
import com.pelralio.tv.theme.LightGrayText
import com.pelralio.tv.theme.OrangePrimary

/**
 * One station of the radio grid: logo, name and location. The current station is tinted, a
 * focused one (D-pad) is outlined, and the trailing icon shows buffering, playing or playable.
 */
@Composable
fun RadioListItem(
    radio: RadioItem,
    isPlaying: Boolean,
    isCurrentItem: Boolean,
    isBuffering: Boolean,
    onClick: () -> Unit,
) {
    // Handed to the Surface below, so the focus collected here is the card's own focus. remember
    // keeps the same source across recompositions; a new source on each pass would lose the
    // collected focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Giving the Surface an onClick is what makes the card clickable and focusable. The current
    // station gets OrangePrimary at 0.18 alpha instead of the plain dark surface. The 2 dp border
    // exists only while the card holds focus.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (isCurrentItem) OrangePrimary.copy(alpha = 0.18f) else DarkGraySurface,
        border = if (isFocused) BorderStroke(2.dp, OrangePrimary) else null,
        interactionSource = interactionSource,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is fitted into a 48 dp rounded square, and its loading slot is shared with
            // the now-playing panel. A logo that fails to load falls back to a grey radio icon.
            SubcomposeAsyncImage(
                model = radio.logo,
                contentDescription = null,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
                loading = RadioOnlineComposables.logoLoading,
                error = {
                    Icon(Icons.Default.Radio, contentDescription = null, tint = GrayTextSecondary)
                },
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left by the logo and the trailing
            // icon, which keeps the icon at the right edge. A long name or location ends in an
            // ellipsis on one line instead of wrapping.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = radio.nombre,
                    color = if (isCurrentItem) OrangePrimary else LightGrayText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The backend sends an empty string for a station without location.
                if (!radio.ubicacion.isNullOrBlank()) {
                    Text(
                        text = radio.ubicacion,
                        color = GrayTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            when {
                // Buffering is tested first, so a station reported as both playing and buffering
                // shows the spinner rather than the equalizer.
                isBuffering -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = OrangePrimary,
                    strokeWidth = 2.dp,
                )
                // The orange equalizer appears only when playing and not buffering. Every other
                // case, including the current station while paused, gets the grey play arrow.
                isPlaying -> Icon(Icons.Default.GraphicEq, contentDescription = null, tint = OrangePrimary)
                else -> Icon(Icons.Default.PlayArrow, contentDescription = null, tint = GrayTextSecondary)
            }
        }
    }
}
