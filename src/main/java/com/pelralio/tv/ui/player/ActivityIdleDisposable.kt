/*
 * Reports the activity as "reposo" with an empty detail to EstadoTiempoRealManager when the
 * Compose effect is disposed.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

import com.pelralio.tv.data.EstadoTiempoRealManager

internal class ActivityIdleDisposable : DisposableEffectResult {
    override fun dispose() {
        EstadoTiempoRealManager.updateActivity("reposo", "")
    }
}
