package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Root screen: the dashboard.
 */
@Serializable
data object Home : NavKey
