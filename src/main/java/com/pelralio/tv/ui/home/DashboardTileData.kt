/*
 * Holds what one home dashboard tile shows: its text, icon, accent and two background colors, and
 * the action run on click.
 */
package com.pelralio.tv.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class DashboardTileData(
    val title: String,
    val icon: ImageVector,
    val subtitle: String,
    val accentColor: Color,
    val bgStartColor: Color,
    val bgEndColor: Color,
    val onClick: () -> Unit
)
