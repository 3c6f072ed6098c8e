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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RemoteActivationManager

import kotlinx.coroutines.launch

/**
 * Shows a blocked, suspended or other non-active state with the backend's message; only a status
 * check that finds the device active leaves it.
 */
@Composable
fun ServerStatusScreen(
    title: String,
    message: String,
    isBlocked: Boolean,
    onNavigate: (NavKey) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val repository = remember { DataRepository(context.applicationContext) }
    val remoteManager = remember { RemoteActivationManager(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val isBlockedState = remember { mutableStateOf(isBlocked) }
    val currentTitle = remember { mutableStateOf(title) }
    val currentMessage = remember { mutableStateOf(message) }
    val planName = remember { mutableStateOf(remoteManager.getPlan()) }
    val activationCode = remember { mutableStateOf(remoteManager.getActivationCode()) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }

    // While shown, the real-time manager polls every 30 s.
    DisposableEffect(Unit) {
        EstadoTiempoRealManager.setWaitingOrBlockedScreen(true)
        ServerStatusDisposeResult()
    }
    LaunchedEffect(Unit) {
        EstadoTiempoRealManager.deviceStateFlow.collect(
            ServerStatusStateCollector(isBlockedState, currentTitle, currentMessage, planName)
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
            text = currentTitle.value,
            style = MaterialTheme.typography.headlineMedium,
            color = if (isBlockedState.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = currentMessage.value,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
        if (planName.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Plan: " + planName.value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (activationCode.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Código de activación: " + activationCode.value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (isLoading.value) {
            Spacer(modifier = Modifier.height(16.dp))
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        if (errorMessage.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = errorMessage.value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.height(32.dp))
        Button(
            onClick = {
                isLoading.value = true
                errorMessage.value = ""
                scope.launch {
                    runCheckStatus(
                        remoteManager, repository, context, onNavigate, activationCode, isLoading,
                        planName, errorMessage, isBlockedState, currentTitle, currentMessage
                    )
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Reintentar")
        }
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    clearPlaylistsAndNavigate(repository, remoteManager, onNavigate)
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Reconfigurar")
        }
    }
}
