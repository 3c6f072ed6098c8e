package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Takes no arguments.
 */
@Serializable
data object Settings : NavKey
