/*
 * Runs remote activation off the main thread, but only while the activation code is still empty.
 */
package com.pelralio.tv.ui.settings

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.RemoteActivationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateIfNeeded(
    activationCode: MutableState<String>,
    remoteActivationManager: RemoteActivationManager
) {
    // Any non-empty code skips the call, so later invocations do nothing once a value is present.
    if (activationCode.value.isEmpty()) {
        withContext(Dispatchers.IO) {
            remoteActivation(remoteActivationManager, activationCode)
        }
    }
}
