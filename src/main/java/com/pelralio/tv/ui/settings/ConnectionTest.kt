/*
 * Flags a connection test as running in shared Compose state and shows an interim message, which
 * the test's own result string replaces once it returns.
 */
package com.pelralio.tv.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun connectionTest(context: Context,
        isTestingConn: MutableState<Boolean>,
    connTestResult: MutableState<String>,) {
    isTestingConn.value = true
    connTestResult.value = "Comprobando conexión..."
    connTestResult.value = testInternetConnection(context)
    isTestingConn.value = false
}
