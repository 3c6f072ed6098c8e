package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Blocked, suspended or other non-active device state, with the backend's message.
 */
@Serializable
data class ServerStatus(
    val title: String,
    val message: String,
    val isBlocked: Boolean,
) : NavKey
