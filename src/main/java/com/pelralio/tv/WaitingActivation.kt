package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Shown while the backend has not yet configured this device.
 */
@Serializable
data object WaitingActivation : NavKey
