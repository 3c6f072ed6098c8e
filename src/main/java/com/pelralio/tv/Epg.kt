/*
 * Serializable argument-free singleton navigation key; as a data object it prints as "Epg".
 */
package com.pelralio.tv

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Epg : NavKey
