/*
 * Serializable singleton navigation key with no arguments, so every reference is one value.
 */
package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ConfigSelection : NavKey
