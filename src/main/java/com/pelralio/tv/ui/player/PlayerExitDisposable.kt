package com.pelralio.tv.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

import com.pelralio.tv.MainActivity
import com.pelralio.tv.data.PublicidadController

/**
 * Al salir del player: marca el player como inactivo, interrumpe el anuncio
 * activo y, en teléfono, libera la orientación.
 */
internal class PlayerExitDisposable(
    private val isTvDevice: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Runs on every exit, even on TV, before the orientation step.
        MainActivity.isPlayerActive = false
        PublicidadController.interruptActiveAd()
        // Restaurar orientación libre (solo teléfono).
        if (!isTvDevice) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
