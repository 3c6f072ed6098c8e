/*
 * Serializable navigation key carrying a playlist's id and name, plus a favorites-only filter that
 * defaults to false.
 */
package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Channels(
    val playlistId: Int,
    val playlistName: String,
    val showFavoritesOnly: Boolean = false,
) : NavKey
