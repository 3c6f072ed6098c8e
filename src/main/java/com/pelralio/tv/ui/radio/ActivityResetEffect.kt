/*
 * Runs when a DisposableEffect leaves composition: it sets the real-time activity state back to
 * "reposo" and stops any ad in progress.
 */
package com.pelralio.tv.ui.radio

import androidx.compose.runtime.DisposableEffectResult

import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.PublicidadController

internal class ActivityResetEffect : DisposableEffectResult {
    override fun dispose() {
        EstadoTiempoRealManager.updateActivity("reposo", "")
        PublicidadController.interruptActiveAd()
    }
}
