package com.pelralio.tv.ui.player

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener

/**
 * Orientación dinámica según el sensor: fija landscape o portrait solo cuando
 * el ángulo cae claramente en uno de sus rangos.
 */
internal class PlayerOrientationListener(
    private val context: Context
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // Con el teléfono bocarriba / bocabajo el acelerómetro devuelve -1.
        // No cambiar en ese caso.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return

        // No cambiar orientación si estamos en Picture-in-Picture.
        val activity = context as? Activity ?: return
        // Orientation is left alone in picture-in-picture; a context that is not an Activity also
        // returns early.
        if (activity.isInPictureInPictureMode) return

        // Rangos separados para evitar rebote entre orientaciones.
        // Portrait: 0..30, 330..360 o 150..210 (invertido)
        // Landscape: 60..120 (izquierda) o 240..300 (derecha)
        val isLandscape = orientation in 60..120 || orientation in 240..300
        // Gaps such as 31..59 or 121..149 match neither range, so the current orientation stays
        // until the angle clearly settles.
        val isPortrait = orientation in 0..30 || orientation in 330..360 || orientation in 150..210

        // Compared first so an already requested orientation is not set again on every sensor
        // event.
        val current = activity.requestedOrientation

        // Rotar a landscape solo si estamos CLARAMENTE en landscape.
        if (isLandscape && current != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // Landscape is checked first and returns; the ranges never overlap, so the order only
            // saves the second test.
            return
        }

        // Rotar a portrait solo si estamos CLARAMENTE en portrait (o upside-down).
        if (isPortrait && current != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        // Si estamos en transición dudosa, NO cambiar.
    }
}
