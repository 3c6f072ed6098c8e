/*
 * Shows the program guide. On entry it loads the first stored playlist and its channels, then,
 * when an EPG URL is set, downloads the guide while the list is already on screen. Each row asks
 * the repository for its own current and next program, and epgVersion makes every row ask again
 * after each refresh. The refresh action records its outcome in errorMessage and isRefreshing. A
 * tap on a row navigates to the player with that channel and playlist.
 */
package com.pelralio.tv.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.Player
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import com.pelralio.tv.data.Playlist

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The program guide for the channels of the first playlist: what is on now and next, matched by
 * tvg id. The guide is downloaded again from the EPG URL set in settings when the screen opens and
 * on request; a channel opens in the player.
 */
@Composable
fun EpgScreen(onNavigateToPlayer: (NavKey) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered, so one repository serves the screen across recompositions.
    val repository = remember { DataRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Read once on entry; a URL changed in settings shows only after the screen is opened again.
    val epgUrl = remember { repository.getEpgUrl() }
    // 24-hour times in the device locale and the default time zone.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    var playlist by remember { mutableStateOf<Playlist?>(null) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Bumped after each refresh so every row reads its programs again.
    var epgVersion by remember { mutableIntStateOf(0) }

    // On success errorMessage is cleared; on failure it holds the message. epgVersion is bumped in
    // both cases, so the rows re-read whatever guide is stored.
    val refresh: suspend () -> Unit = {
        isRefreshing = true
        errorMessage = try {
            repository.refreshEpg()
            ""
        } catch (e: Exception) {
            e.printStackTrace()
            "Error al actualizar la EPG: ${e.message}"
        }
        epgVersion++
        isRefreshing = false
    }

    // Runs once per entry into composition. isLoading is set false before the refresh, so the
    // stored guide is listed while the download runs.
    LaunchedEffect(Unit) {
        // The first playlist is taken as returned: the lowest id, since the DAO query sorts by id.
        val first = repository.getAllPlaylistsSync().firstOrNull()
        playlist = first
        channels = if (first != null) repository.getChannelsByPlaylistSync(first.id) else emptyList()
        isLoading = false
        // Without a URL nothing is downloaded; the rows still show any stored guide.
        if (epgUrl.isNotEmpty()) refresh()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack) {
                Text("Volver")
            }
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = "Guía de programación",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f)
            )
            if (epgUrl.isNotEmpty()) {
                // Shown only when there is a URL, and disabled while any refresh, including the
                // one at entry, is running, so the button cannot start a second download over it.
                Button(
                    onClick = { scope.launch { refresh() } },
                    enabled = !isRefreshing
                ) {
                    Text(if (isRefreshing) "Actualizando..." else "Actualizar EPG")
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // This notice stays above the list, which still renders below it.
        if (epgUrl.isEmpty()) {
            Text(
                text = "No hay URL de EPG configurada. Agréguela en Configuración.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        // Shows only the error of the latest refresh; a successful refresh clears it.
        if (errorMessage.isNotEmpty()) {
            Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Copied into a local val so the else branch, and the row click lambda, see it as
        // non-null.
        val currentPlaylist = playlist
        // The checks run in order: still loading, then no playlist, then a playlist with no
        // channels, and only then the list.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            currentPlaylist == null -> Text(
                text = "No hay listas cargadas",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            channels.isEmpty() -> Text(
                text = "La lista no tiene canales",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by channel id, so each row keeps its own produceState when rows move or
                // the list is recomposed.
                items(channels, key = { it.id }) { channel ->
                    // Read per row as it is shown, so a long list does not query every channel up
                    // front.
                    val programs by produceState<Pair<EpgProgram?, EpgProgram?>>(null to null, channel.tvgId, epgVersion) {
                        // Both lookups are read with the same tvgId, one after the other.
                        value = repository.getCurrentProgram(channel.tvgId) to repository.getNextProgram(channel.tvgId)
                    }
                    val (current, next) = programs

                    Surface(
                        onClick = { onNavigateToPlayer(Player(channel.id, currentPlaylist.id)) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                text = channel.name,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // This shows both while the row is still loading and when the guide
                            // has nothing for the channel.
                            if (current == null && next == null) {
                                Text(
                                    text = "Sin información de programación",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Start and end are epoch milliseconds, shown as a range such as
                            // "20:00 - 21:30".
                            if (current != null) {
                                Text(
                                    text = "Ahora: ${current.title} (${timeFormat.format(Date(current.startTime))} - ${timeFormat.format(Date(current.endTime))})",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The description line is shown only when it has text, up to two
                                // lines.
                                if (current.description.isNotEmpty()) {
                                    Text(
                                        text = current.description,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // Only the next program's start time is shown.
                            if (next != null) {
                                Text(
                                    text = "Después: ${next.title} (${timeFormat.format(Date(next.startTime))})",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
