/*
 * Releases the Wi-Fi lock on disposal and skips a lock that is null or not held.
 */
package com.pelralio.tv.ui.player

import android.net.wifi.WifiManager

import androidx.compose.runtime.DisposableEffectResult

internal class WifiLockDisposable(
    private val wifiLock: WifiManager.WifiLock?
) : DisposableEffectResult {
    override fun dispose() {
        if (wifiLock != null && wifiLock.isHeld) {
            wifiLock.release()
        }
    }
}
