package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Takes no arguments: the stored playlists.
 */
@Serializable
data object Playlists : NavKey
