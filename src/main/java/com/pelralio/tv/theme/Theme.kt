/*
 * Builds the app's Material 3 theme: a dark color scheme mapped from the palette colors, plus the
 * package's Typography value, applied around any composable content.
 */
package com.pelralio.tv.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Colors not set here keep the darkColorScheme defaults; primaryContainer is orange at 20% alpha,
 * so it tints the surface beneath while its content stays full orange.
 */
val CorporateColorScheme = darkColorScheme(
    primary = OrangePrimary,
    onPrimary = LightGrayText,
    primaryContainer = OrangePrimary.copy(alpha = 0.2f),
    onPrimaryContainer = OrangePrimary,
    secondary = TechBlueSecondary,
    onSecondary = DarkBackground,
    secondaryContainer = MediumGraySurface,
    onSecondaryContainer = LightGrayText,
    background = DarkBackground,
    onBackground = LightGrayText,
    surface = DarkGraySurface,
    onSurface = LightGrayText,
    surfaceVariant = MediumGraySurface,
    onSurfaceVariant = GrayTextSecondary,
    error = ErrorColor,
    onError = LightGrayText
)

/**
 * This scheme is applied whatever the system's dark mode setting.
 */
@Composable
fun PelraLioTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = CorporateColorScheme,
        typography = Typography,
        content = content
    )
}
