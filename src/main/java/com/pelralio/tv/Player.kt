package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The channel to play and the playlist whose channels it switches through.
 */
@Serializable
data class Player(
    val channelId: Int,
    val playlistId: Int,
) : NavKey
