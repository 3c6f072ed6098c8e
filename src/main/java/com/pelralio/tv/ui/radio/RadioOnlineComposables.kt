/*
 * Defines fixed icon, placeholder, empty-state and loading-indicator content for the radio screen
 * as composable lambda values held on a singleton object. Callers pass these values into slot
 * parameters such as icons, placeholders and image loading states instead of writing a new lambda
 * at each call site. The values live on an object, so they are built once, on first access, and
 * the same instance is handed out on every recomposition. Their output depends only on fixed
 * strings, the theme colors and, for the empty-state text, the current MaterialTheme typography.
 */
package com.pelralio.tv.ui.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.pelralio.tv.theme.GrayTextSecondary
import com.pelralio.tv.theme.LightGrayText
import com.pelralio.tv.theme.OrangePrimary

/*
 * Holds the composable lambdas of the radio screen that capture no state,
 * so each of them is created only once.
 */
public object RadioOnlineComposables {
  /**
   * Back arrow for the landscape layout. Its content is the same as portraitBackIcon, so a change
   * to the look or description of one has to be copied to the other to keep both orientations
   * alike.
   */
  internal val landscapeBackIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      Icons.Default.ArrowBack,
      contentDescription = "Atrás",
      tint = LightGrayText
    )
  }

  internal val portraitBackIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      Icons.Default.ArrowBack,
      contentDescription = "Atrás",
      tint = LightGrayText
    )
  }

  /**
   * This is an extension on ColumnScope, so it can only be invoked where a ColumnScope receiver is
   * available, such as inside a Column content block. It then lays out its own Column, which fills
   * the available space with 16dp padding and centers the glyph and message both ways.
   */
  internal val nothingPlaying:
      @Composable
      ColumnScope.() -> Unit = @Composable {
    androidx.compose.foundation.layout.Column(
      modifier = Modifier.fillMaxSize().padding(16.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The radio glyph is faded: an alpha of 0.4 keeps 40% of the secondary gray's opacity.
      androidx.compose.material3.Icon(
        imageVector = Icons.Default.Radio,
        contentDescription = "No hay reproducción",
        modifier = Modifier.size(56.dp),
        tint = GrayTextSecondary.copy(alpha = 0.4f)
      )
      // Adds a 16dp gap between the glyph and the message.
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(16.dp))
      androidx.compose.material3.Text(
        text = "Selecciona una emisora del catálogo para iniciar la sintonización",
        color = GrayTextSecondary,
        textAlign = TextAlign.Center,
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
      )
    }
  }

  /**
   * The landscape and portrait placeholders and search icons are identical pairs, so their text
   * and colors must be kept in step by hand.
   */
  internal val landscapeSearchPlaceholder:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Text(
      text = "Buscar emisora...",
      color = GrayTextSecondary
    )
  }

  /**
   * A null description marks the search glyph as decorative, so accessibility services skip it.
   */
  internal val landscapeSearchIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(Icons.Default.Search, contentDescription = null, tint = GrayTextSecondary)
  }

  internal val portraitSearchPlaceholder:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Text(
      text = "Buscar emisora...",
      color = GrayTextSecondary
    )
  }

  internal val portraitSearchIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(Icons.Default.Search, contentDescription = null, tint = GrayTextSecondary)
  }

  /**
   * Uses the same Close glyph as clearIcon; only the spoken description differs, telling the user
   * that this action both clears and closes.
   */
  internal val clearAndCloseIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Limpiar y Cerrar",
      tint = GrayTextSecondary
    )
  }

  internal val clearIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      Icons.Default.Close,
      contentDescription = "Limpiar",
      tint = GrayTextSecondary
    )
  }

  /**
   * The home and background glyphs are white and 24dp, unlike the gray back, search and clear
   * icons.
   */
  internal val homeIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      imageVector = Icons.Default.Home,
      contentDescription = "Inicio",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  internal val backgroundIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      imageVector = Icons.Default.OpenInNew,
      contentDescription = "Segundo Plano",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  /**
   * The volume glyphs are 20dp, smaller than the 24dp home and background glyphs.
   */
  internal val volumeDownIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(
      imageVector = Icons.Default.VolumeDown,
      contentDescription = "Bajar Volumen",
      modifier = Modifier.size(20.dp),
      tint = Color.White
    )
  }

  internal val volumeUpIcon:
      @Composable
      () -> Unit = @Composable {
    androidx.compose.material3.Icon(Icons.Default.VolumeUp,
        contentDescription = "Subir Volumen", modifier = Modifier.size(20.dp), tint = Color.White)
  }

  /**
   * Typed to fit the loading slot of Coil's SubcomposeAsyncImage, which calls it with the Loading
   * state while the logo is fetched. The spinner is centered in a box that fills the image bounds.
   */
  internal val logoLoading:
      @Composable
      SubcomposeAsyncImageScope.(state: AsyncImagePainter.State.Loading) -> Unit = @Composable {
    androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
      // A thin 2dp stroke keeps the indicator in proportion to its 20dp size.
      androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(20.dp),
          color = OrangePrimary, strokeWidth = 2.dp)
    }
  }
}
