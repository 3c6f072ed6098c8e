/*
 * Builds the home dashboard from the repository's playlists LiveData, which is observed as state
 * starting from an empty list, and takes everything from the first element. The eight tiles are a
 * remembered list whose click handlers close over that playlist, the coroutine scope and
 * onNavigate. The first four tiles go through withPlaylist, and the last four navigate directly.
 * The grid's key, content type, span and item helpers are remembered from that list in turn. A
 * header shows the playlist name and, only when a playlist exists, a refresh button that launches
 * refreshPlaylistAndNotify with the shared isUpdating state.
 */
package com.pelralio.tv.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.Channels
import com.pelralio.tv.Epg
import com.pelralio.tv.Playlists
import com.pelralio.tv.RadioOnline
import com.pelralio.tv.Settings
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.Playlist
import kotlinx.coroutines.launch

/**
 * The dashboard: one tile per section, all working on the first stored playlist, and a button that
 * downloads that playlist again. Sections that need a playlist only show a toast while none is
 * stored.
 */
@Composable
fun HomeScreen(onNavigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    // This context is also the one used for toasts. The repository is built from its application
    // context and remembered, so one instance lasts as long as this screen stays in composition.
    val context = LocalContext.current
    val repository = remember { DataRepository(context.applicationContext) }
    val playlists by repository.playlists.observeAsState(emptyList())
    // Null while no playlist is stored. When several are stored, only the first one in the emitted
    // list is used.
    val playlist = playlists.firstOrNull()
    // Coroutines launched in this scope are cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated value, because the state itself is
    // handed to refreshPlaylistAndNotify.
    val isUpdating = remember { mutableStateOf(false) }

    // Runs the action with the first playlist, or tells the user there is none yet.
    val withPlaylist: ((Playlist) -> Unit) -> Unit = { action ->
        if (playlist != null) {
            // The playlist used is the one this lambda captured when it was created. Because the
            // tiles are remembered on playlist, their handlers always hold the current first
            // playlist.
            action(playlist)
        } else {
            Toast.makeText(context, "No hay ninguna lista cargada", Toast.LENGTH_SHORT).show()
        }
    }

    // Rebuilt only when the first playlist changes, so the grid's helpers below keep their instances.
    val tiles = remember(playlist, onNavigate) { listOf(
        DashboardTileData(
            title = "TV en Vivo",
            icon = Icons.Default.LiveTv,
            subtitle = "Canales en directo",
            accentColor = Color(0xFFFF8F12),
            bgStartColor = Color(0xFF2A1A08),
            bgEndColor = Color(0xFF151B24),
            onClick = { withPlaylist { scope.launch { openPlaylistChannel(repository, it, onNavigate) } } }
        ),
        DashboardTileData(
            title = "Películas",
            icon = Icons.Default.Movie,
            subtitle = "Cine a la carta",
            accentColor = Color(0xFF0088F2),
            bgStartColor = Color(0xFF08223A),
            bgEndColor = Color(0xFF151B24),
            onClick = { withPlaylist { onNavigate(Channels(it.id, "Películas", false)) } }
        ),
        DashboardTileData(
            title = "Series",
            icon = Icons.Default.VideoLibrary,
            subtitle = "Temporadas y episodios",
            accentColor = Color(0xFFA855F7),
            bgStartColor = Color(0xFF24123A),
            bgEndColor = Color(0xFF151B24),
            onClick = { withPlaylist { onNavigate(Channels(it.id, "Series", false)) } }
        ),
        DashboardTileData(
            title = "Favoritos",
            icon = Icons.Default.Favorite,
            subtitle = "Tus canales guardados",
            accentColor = Color(0xFFEB141B),
            bgStartColor = Color(0xFF3A0C0E),
            bgEndColor = Color(0xFF151B24),
            onClick = { withPlaylist { onNavigate(Channels(it.id, "Favoritos", showFavoritesOnly = true)) } }
        ),
        DashboardTileData(
            title = "Radio Online",
            icon = Icons.Default.Radio,
            subtitle = "Emisoras en vivo",
            accentColor = Color(0xFF22C55E),
            bgStartColor = Color(0xFF0A2E18),
            bgEndColor = Color(0xFF151B24),
            onClick = { onNavigate(RadioOnline) }
        ),
        DashboardTileData(
            title = "Guía EPG",
            icon = Icons.Default.EventNote,
            subtitle = "Programación de los canales",
            accentColor = Color(0xFFFACC15),
            bgStartColor = Color(0xFF332A06),
            bgEndColor = Color(0xFF151B24),
            onClick = { onNavigate(Epg) }
        ),
        DashboardTileData(
            title = "Mis Listas",
            icon = Icons.Default.PlaylistPlay,
            subtitle = "Gestionar listas M3U",
            accentColor = Color(0xFF14B8A6),
            bgStartColor = Color(0xFF06302C),
            bgEndColor = Color(0xFF151B24),
            onClick = { onNavigate(Playlists) }
        ),
        DashboardTileData(
            title = "Configuración",
            icon = Icons.Default.Settings,
            subtitle = "Ajustes de la aplicación",
            accentColor = Color(0xFFAAB3C2),
            bgStartColor = Color(0xFF2A3441),
            bgEndColor = Color(0xFF151B24),
            onClick = { onNavigate(Settings) }
        )
    ) }

    // All four helpers are keyed on tiles, so a new tile list (after the first playlist changes)
    // rebuilds them together and none keeps the old list.
    val keys = remember(tiles) { GridItemKeys(NullItemKey, tiles) }
    val contentTypes = remember(tiles) { GridItemContentTypes(NullItemKey, tiles) }
    // Every tile takes exactly one cell, whatever its index.
    val spans = remember(tiles) { GridItemSpans({ _, _ -> GridItemSpan(1) }, tiles) }
    // The grid draws item i by invoking this helper with the item scope and i.
    val tile = remember(tiles) { GridItemTile(tiles) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
    ) {
        // In the header row, the title column takes the remaining width through weight(1f), and
        // the refresh button keeps its natural size at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Inicio",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
                // The subtitle also carries the no-playlist message, so the empty case is visible
                // before any tile is tapped.
                Text(
                    text = playlist?.name ?: "No hay listas cargadas",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Refresh is offered only when there is a playlist to download again. The playlist
            // passed is the one current at the moment of the tap.
            if (playlist != null) {
                // Disabled while isUpdating is true. The button never writes that flag itself, so
                // its enabled state and the label below follow whatever refreshPlaylistAndNotify
                // stores in it.
                Button(
                    onClick = { scope.launch { refreshPlaylistAndNotify(repository, playlist, context, isUpdating) } },
                    enabled = !isUpdating.value
                ) {
                    if (isUpdating.value) {
                        // The spinner is 18.dp with a 2.dp stroke in onPrimary, so it fits the
                        // button's content row in place of the icon.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Actualizando...")
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Actualizar lista")
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Adaptive columns fit as many 220.dp-minimum columns as the width allows. For example, a
        // grid 1000.dp wide fits (1000 + 16) / (220 + 16) = 4 columns, each (1000 - 3 × 16) / 4 =
        // 238.dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 220.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // NullItemKey gives no key, so each tile falls back to its index.
            items(
                count = tiles.size,
                key = { index -> keys(index) ?: index },
                span = spans,
                contentType = contentTypes
            ) { index ->
                tile.invoke(this, index)
            }
        }
    }
}
