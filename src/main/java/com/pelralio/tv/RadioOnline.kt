package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Takes no arguments: the backend's radio stations.
 */
@Serializable
data object RadioOnline : NavKey
