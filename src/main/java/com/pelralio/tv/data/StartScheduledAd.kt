package com.pelralio.tv.data

import kotlinx.coroutines.delay

/**
 * Espera hasta la hora programada de la publicidad precargada y la inicia
 * si la app sigue en un reproductor.
 */
internal suspend fun PublicidadController.startScheduledAd(ad: AdvertisingConfig) {
    val delayMs = calculateDelayMs(ad.issuedAt)
    android.util.Log.d("PublicidadController", "Publicidad programada precargada. Retardo para inicio: ${delayMs / 1000} segundos.")
    
    // A zero or negative delay means the scheduled time has already passed, so the ad starts at
    // once.
    if (delayMs > 0) {
        delay(delayMs)
    }
    
    // Al despertar tras el retardo, verificamos que la app siga en el reproductor
    val state = EstadoTiempoRealManager.currentActivityState
    // The state is read after waking, because the user may have left the player during the wait.
    if (state in listOf("live_tv", "movie", "radio")) {
        android.util.Log.d("PublicidadController", "Hora programada alcanzada. Iniciando reproducción de publicidad precargada.")
        activeAd = ad
        startAdPlayback(ad)
    }
}
