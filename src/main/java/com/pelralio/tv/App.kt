package com.pelralio.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelralio.tv.theme.PelraLioTheme
import com.pelralio.tv.ui.publicidad.AdOverlay

/**
 * The whole app: navigation under the theme, with the advertising overlay drawn above every screen.
 */
@Composable
fun App() {
    // The theme wraps the whole Box, so the advertising overlay also gets the theme's colors and
    // typography.
    PelraLioTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            MainNavigation()
            // Drawn after MainNavigation, so the Box stacks the overlay on top of whichever screen
            // is showing.
            AdOverlay()
        }
    }
}
