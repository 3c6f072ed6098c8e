package com.pelralio.tv.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, so the leading FF keeps every color fully opaque.
 */
val DarkBackground = Color(0xFF0B0F14) // Très profond
val DarkGraySurface = Color(0xFF151B24) // Surfaces de cartes/menus
val MediumGraySurface = Color(0xFF2A3441)

// Couleurs Primaires
val OrangePrimary = Color(0xFFFF8F12) // Orange
/**
 * Used as the secondary role, paired with the dark background color for text drawn on top of it.
 */
val TechBlueSecondary = Color(0xFF0088F2) // Bleu d'information
val ErrorColor = Color(0xFFEB141B) // Rouge

// Textes
val LightGrayText = Color(0xFFF5F7FA)
val GrayTextSecondary = Color(0xFFAAB3C2)

// Etats Physiques
val ActiveStateColor = Color(0xFF22C55E) // Vert Conforme
val WarningStateColor = Color(0xFFFACC15) // Jaune Attention
