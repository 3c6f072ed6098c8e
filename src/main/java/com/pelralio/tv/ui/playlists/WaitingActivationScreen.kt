package com.pelralio.tv.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RemoteActivationManager

import kotlinx.coroutines.launch

/**
 * Shows the activation code, plan and status while the backend has not configured the device;
 * polls, follows real-time updates and goes Home once activated.
 */
@Composable
fun WaitingActivationScreen(onNavigate: (NavKey) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val repository = remember { DataRepository(context.applicationContext) }
    val remoteManager = remember { RemoteActivationManager(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val activationCode = remember { mutableStateOf(remoteManager.getActivationCode()) }
    val planName = remember { mutableStateOf(remoteManager.getPlan()) }
    val statusText = remember { mutableStateOf("Esperando autorización del servidor...") }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }

    // While shown, the real-time manager polls every 30 s.
    DisposableEffect(Unit) {
        EstadoTiempoRealManager.setWaitingOrBlockedScreen(true)
        WaitingScreenDisposable()
    }
    LaunchedEffect(Unit) {
        ActivationStatusCheck(remoteManager, isLoading, activationCode, statusText, planName).check()
    }
    LaunchedEffect(Unit) {
        ActivationPollingLoop(remoteManager, repository, context, onNavigate, activationCode, planName, statusText).run()
    }
    LaunchedEffect(Unit) {
        EstadoTiempoRealManager.deviceStateFlow.collect(
            ActivationStateCollector(remoteManager, repository, context, onNavigate, statusText, planName, activationCode, errorMessage)
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Esperando activación",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "Código de activación",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = activationCode.value.ifEmpty { "---" },
            style = MaterialTheme.typography.displayMedium,
            color = MaterialTheme.colorScheme.primary
        )
        if (planName.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Plan: " + planName.value,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = statusText.value,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
        if (isLoading.value) {
            Spacer(modifier = Modifier.height(16.dp))
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        if (errorMessage.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = errorMessage.value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )
        }
        Spacer(modifier = Modifier.height(32.dp))
        Button(
            onClick = {
                isLoading.value = true
                errorMessage.value = ""
                scope.launch {
                    checkActivationStatus(
                        remoteManager, repository, context, onNavigate, activationCode, isLoading,
                        planName, errorMessage, statusText
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Verificar ahora")
        }
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    clearLocalDataAndNavigate(repository, remoteManager, onNavigate)
                }
            },
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Borrar datos y reconfigurar")
        }
    }
}
