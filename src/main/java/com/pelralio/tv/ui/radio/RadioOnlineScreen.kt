/*
 * Loads the station list once through RemoteActivationManager, filters it by the search text, and
 * lays out a now-playing panel beside a station grid. In landscape the two sit side by side at a
 * 40/60 split; in portrait they are stacked under the search field. Every playback action is
 * forwarded to RadioPlayerManager, whose currentRadio, isPlaying, isBuffering and errorMessage are
 * read on each composition and passed into the panel and the grid. Volume is read from and written
 * to the music stream through AudioManager. A receiver registered for volume-change broadcasts,
 * and also invoked directly after each button press, updates the shown level. Disposable effects
 * bind the orientation lock, the receiver registration and an activity reset to the time the
 * screen spends in composition.
 */
package com.pelralio.tv.ui.radio

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import coil.compose.SubcomposeAsyncImage

import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RadioItem
import com.pelralio.tv.data.RemoteActivationManager
import com.pelralio.tv.theme.DarkBackground
import com.pelralio.tv.theme.DarkGraySurface
import com.pelralio.tv.theme.ErrorColor
import com.pelralio.tv.theme.GrayTextSecondary
import com.pelralio.tv.theme.LightGrayText
import com.pelralio.tv.theme.MediumGraySurface
import com.pelralio.tv.theme.OrangePrimary

/**
 * Online radio: the backend's stations in a searchable grid beside (landscape) or below
 * (portrait) the station on air, with play/pause, stop and volume controls. Playback and its
 * notification belong to RadioPlayerManager; leaving the screen releases them.
 */
@Composable
fun RadioOnlineScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Read from the current configuration, so a rotation recomposes the screen and the branch at
    // the end picks the other layout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Only searchQuery uses rememberSaveable, so the typed text survives a recreation of the
    // activity. The station list would simply be fetched again by the effect below.
    var radios by remember { mutableStateOf<List<RadioItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the list or the query changes. An empty query keeps every station,
    // since contains("") is true. Otherwise the match ignores case on the name or the location:
    // "san" finds both "Radio San Juan" and a station located in "Santiago". A null location never
    // matches.
    val filteredRadios = remember(radios, searchQuery) {
        radios.filter {
            it.nombre.contains(searchQuery, ignoreCase = true) ||
                it.ubicacion?.contains(searchQuery, ignoreCase = true) == true
        }
    }

    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // coerceAtLeast(1) keeps the divisions by maxVolume in the bar and the label below from ever
    // dividing by zero.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    val currentVolume = remember { mutableStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) }
    // Muted is seeded from the level at first composition only. Both states are then handed to the
    // receiver, the only code here that is given them to update.
    val isMuted = remember { mutableStateOf(currentVolume.value == 0) }
    val volumeReceiver = remember { VolumeReceiver(audioManager, currentVolume, isMuted) }

    // Read once per composition and captured by the panel and grid lambdas below, so they always
    // draw the values of the latest pass.
    val currentRadio = RadioPlayerManager.currentRadio
    val isPlaying = RadioPlayerManager.isPlaying
    val isBuffering = RadioPlayerManager.isBuffering
    val errorMessage = RadioPlayerManager.errorMessage

    // remember(context) keeps one lambda instance for the same context, so the grid items receive
    // a stable click handler across recompositions.
    val onRadioClick: (RadioItem) -> Unit = remember(context) {
        { radio -> RadioPlayerManager.playRadio(context, radio) }
    }
    // The volume keys adjust the stream; the receiver then reads the new level into the state.
    val adjustVolume: (Int) -> Unit = remember(context) {
        { direction ->
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
            // Calling the receiver directly, with an intent carrying the same action it is
            // registered for, refreshes the bar at once instead of waiting for the broadcast. The
            // flags of 0 above ask AudioManager to show no volume panel and play no sound.
            volumeReceiver.onReceive(context, Intent("android.media.VOLUME_CHANGED_ACTION"))
        }
    }

    // Runs once each time the screen enters composition. isLoading is cleared only after the fetch
    // returns, so the grid shows the spinner until then and never the empty-list message too
    // early.
    LaunchedEffect(Unit) {
        radios = RemoteActivationManager(context).fetchRadios()
        isLoading = false
    }
    // Reruns whenever the current station changes, reporting the "radio" activity with the
    // station's name. When the station becomes null, nothing is reported.
    LaunchedEffect(currentRadio) {
        currentRadio?.let { EstadoTiempoRealManager.updateActivity("radio", it.nombre) }
    }
    DisposableEffect(Unit) {
        ActivityResetEffect()
    }
    // Phones stay in portrait while the radio is shown; leaving restores the orientation and
    // releases the player.
    DisposableEffect(Unit) {
        // The requested orientation is captured before portrait is forced, so the restore can hand
        // back what the activity asked for earlier. With no activity the value falls back to
        // UNSPECIFIED.
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Only the "celular" device type is locked; any other type keeps whatever orientation it
        // had.
        if (RemoteActivationManager(context).getDeviceType() == "celular") {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        OrientationRestoreEffect(activity, originalOrientation, context)
    }
    // Keyed on the remembered receiver, so it is registered once per stay on the screen.
    // ReceiverUnregister supplies the dispose result that pairs with this registration.
    DisposableEffect(volumeReceiver) {
        ContextCompat.registerReceiver(
            context,
            volumeReceiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
            ContextCompat.RECEIVER_EXPORTED
        )
        ReceiverUnregister(context, volumeReceiver)
    }

    // A composable lambda taking a Modifier, so both layouts place the same panel content with
    // their own sizing.
    val nowPlayingPanel: @Composable (Modifier) -> Unit = { panelModifier ->
        Column(modifier = panelModifier) {
            val radio = currentRadio
            if (radio == null) {
                // Inside the panel's Column, weight(1f) lets the card take all the height that the
                // bottom controls row leaves over.
                Card(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    colors = CardDefaults.cardColors(containerColor = DarkGraySurface),
                    content = RadioOnlineComposables.nothingPlaying
                )
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    colors = CardDefaults.cardColors(containerColor = DarkGraySurface)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SubcomposeAsyncImage(
                                model = radio.logo,
                                contentDescription = null,
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Fit,
                                loading = RadioOnlineComposables.logoLoading
                            )
                            Spacer(modifier = Modifier.width(16.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = radio.nombre,
                                    color = LightGrayText,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                if (!radio.ubicacion.isNullOrBlank()) {
                                    Text(
                                        text = radio.ubicacion,
                                        color = GrayTextSecondary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // An error message wins over every state and is drawn in
                                // ErrorColor. Without an error, buffering wins over playing: a
                                // station that is buffering while playing shows "Conectando...".
                                Text(
                                    text = errorMessage ?: when {
                                        isBuffering -> "Conectando..."
                                        isPlaying -> "En vivo"
                                        else -> "En pausa"
                                    },
                                    color = if (errorMessage != null) ErrorColor else OrangePrimary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // A stopped player cannot resume, so "play" starts the station again.
                            IconButton(
                                onClick = {
                                    if (isPlaying) {
                                        RadioPlayerManager.togglePlayPause(context)
                                    } else {
                                        RadioPlayerManager.playRadio(context, radio)
                                    }
                                },
                                colors = IconButtonDefaults.iconButtonColors(containerColor = OrangePrimary)
                            ) {
                                Icon(
                                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                                    tint = DarkBackground
                                )
                            }
                            IconButton(
                                onClick = { RadioPlayerManager.stopRadio(context) },
                                colors = IconButtonDefaults.iconButtonColors(containerColor = MediumGraySurface)
                            ) {
                                // Dimmed while there is nothing to stop.
                                Icon(
                                    Icons.Default.Stop,
                                    contentDescription = "Detener",
                                    tint = if (isPlaying || isBuffering) LightGrayText else GrayTextSecondary
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Home and background buttons sit on the left, and the volume controls on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.clip(CircleShape).background(MediumGraySurface),
                    content = RadioOnlineComposables.homeIcon
                )
                // On phones MainActivity keeps the radio playing once the app is in background.
                IconButton(
                    onClick = { activity?.moveTaskToBack(true) },
                    modifier = Modifier.clip(CircleShape).background(MediumGraySurface),
                    content = RadioOnlineComposables.backgroundIcon
                )
                // The weighted spacer absorbs the free width, pushing the volume controls to the
                // right end of the row.
                Spacer(modifier = Modifier.weight(1f))
                IconButton(
                    onClick = { adjustVolume(AudioManager.ADJUST_LOWER) },
                    content = RadioOnlineComposables.volumeDownIcon
                )
                Column(
                    modifier = Modifier.width(96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fraction of the stream's maximum, e.g. level 7 of 15 gives a bar about
                    // 0.47 full. It is passed as a lambda, so the bar reads the level when it
                    // draws.
                    LinearProgressIndicator(
                        progress = { currentVolume.value.toFloat() / maxVolume },
                        modifier = Modifier.fillMaxWidth(),
                        color = OrangePrimary,
                        trackColor = MediumGraySurface
                    )
                    // Integer arithmetic truncates: level 7 of 15 gives 700 / 15 = 46%. While
                    // muted, the label reads "Silencio" instead of a percentage.
                    Text(
                        text = if (isMuted.value) "Silencio" else "Volumen ${currentVolume.value * 100 / maxVolume}%",
                        color = GrayTextSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                IconButton(
                    onClick = { adjustVolume(AudioManager.ADJUST_RAISE) },
                    content = RadioOnlineComposables.volumeUpIcon
                )
            }
        }
    }

    // Like the panel, a lambda taking a Modifier, so each layout decides the grid's size.
    val radiosGrid: @Composable (Modifier) -> Unit = { gridModifier ->
        Box(modifier = gridModifier, contentAlignment = Alignment.Center) {
            // The loading case is tested first, so the empty message cannot appear before the
            // fetch completes. The empty message tells apart a backend that sent no stations from
            // a search that matched none.
            when {
                isLoading -> CircularProgressIndicator(color = OrangePrimary)
                filteredRadios.isEmpty() -> Text(
                    text = if (radios.isEmpty()) "No hay emisoras disponibles" else "No se encontraron emisoras",
                    color = GrayTextSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 280.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Built once per grid content from the filtered list, the current station's id
                    // and the playback flags. Each grid cell then asks it to draw the station at
                    // its index. The Adaptive cells above fit as many columns of at least 280 dp
                    // as the width allows, e.g. two columns on a 600 dp wide grid.
                    val gridItem = RadiosGridItem(
                        filteredRadios,
                        currentRadio?.id,
                        isPlaying,
                        isBuffering,
                        onRadioClick
                    )
                    // Keys come from each station's id, so a station keeps its item identity when
                    // filtering moves it to another index. A lazy grid rejects duplicate keys, so
                    // the ids in the list must be unique. Every item shares the single content
                    // type "radio".
                    items(
                        count = filteredRadios.size,
                        key = KeyLookup({ it.id }, filteredRadios),
                        contentType = ContentTypeLookup({ "radio" }, filteredRadios)
                    ) { index ->
                        gridItem.Content(this, index)
                    }
                }
            }
        }
    }

    // One color set shared by the landscape and portrait search fields.
    val searchFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = LightGrayText,
        unfocusedTextColor = LightGrayText,
        focusedBorderColor = OrangePrimary,
        unfocusedBorderColor = MediumGraySurface,
        cursorColor = OrangePrimary
    )

    if (isLandscape) {
        Row(
            modifier = modifier.fillMaxSize().background(DarkBackground).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The left column takes 0.4 of the row's width for the title and the panel; the right
            // column takes 0.6 for the search field and the grid.
            Column(modifier = Modifier.weight(0.4f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = RadioOnlineComposables.landscapeBackIcon)
                    Text(
                        text = "Radio Online",
                        color = LightGrayText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // In landscape the panel stretches over the height left under the title.
                nowPlayingPanel(Modifier.fillMaxWidth().weight(1f))
            }
            Column(modifier = Modifier.weight(0.6f).fillMaxHeight()) {
                // The trailing slot is null while the query is empty, so the clear button only
                // appears once there is text to clear.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = RadioOnlineComposables.landscapeSearchPlaceholder,
                    leadingIcon = RadioOnlineComposables.landscapeSearchIcon,
                    trailingIcon = if (searchQuery.isNotEmpty()) {
                        {
                            IconButton(
                                onClick = { searchQuery = "" },
                                content = RadioOnlineComposables.clearIcon
                            )
                        }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = searchFieldColors
                )
                Spacer(modifier = Modifier.height(12.dp))
                radiosGrid(Modifier.fillMaxWidth().weight(1f))
            }
        }
    } else {
        // In portrait the title, search field, panel and grid are stacked in one column.
        Column(modifier = modifier.fillMaxSize().background(DarkBackground).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = RadioOnlineComposables.portraitBackIcon)
                Text(
                    text = "Radio Online",
                    color = LightGrayText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // On phones the clear button also closes the keyboard.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = RadioOnlineComposables.portraitSearchPlaceholder,
                leadingIcon = RadioOnlineComposables.portraitSearchIcon,
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    {
                        IconButton(
                            onClick = {
                                searchQuery = ""
                                focusManager.clearFocus()
                                keyboardController?.hide()
                            },
                            content = RadioOnlineComposables.clearAndCloseIcon
                        )
                    }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = searchFieldColors
            )
            Spacer(modifier = Modifier.height(12.dp))
            // A fixed 260 dp panel, so the grid below, weighted at 1f, gets all the remaining
            // height.
            nowPlayingPanel(Modifier.fillMaxWidth().height(260.dp))
            Spacer(modifier = Modifier.height(12.dp))
            radiosGrid(Modifier.fillMaxWidth().weight(1f))
        }
    }
}
