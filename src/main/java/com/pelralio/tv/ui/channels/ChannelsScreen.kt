/*
 * Builds the channel browser for one playlist on top of a ChannelsViewModel whose key is built
 * from the playlist id, the name and the favorites flag. The screen observes the ViewModel's
 * groups, selected group and channels as LiveData and derives the entries for the left column from
 * the groups. It derives rows of three channels for the right column. Item builders such as
 * GroupChipContent, CategoryListItem and ChannelRowItem are remembered against their inputs, then
 * called once per index inside the LazyColumn item blocks. Two FocusRequesters are shared between
 * CategoryListItem and the channels column, so remote focus can move from the groups to the
 * channels. The top-level composable lambdas are created once and passed as content slots, so
 * every recomposition receives the same instance.
 */
package com.pelralio.tv.ui.channels

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.data.ChannelType
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

/**
 * Top-level lambdas are built once per process, so a slot that gets one of these sees an unchanged
 * instance on recomposition.
 */
private val BackIcon = 
@Composable { Icon(Icons.Default.ArrowBack, "Atrás") }

private val BackIconWhite = 
@Composable { Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White) }

private val SearchTextSmall = 
@Composable { Text("Buscar...", color = Color(0xFFA0A5BA), fontSize = 12.sp) }

private val SearchIconSmall16 = 
@Composable { Icon(Icons.Default.Search, null, Modifier.size(16.dp), Color(0xFFA0A5BA)) }

private val BackIconWhiteAlt = 
@Composable { Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White) }

private val SearchTextAlt = 
@Composable { Text("Buscar...", color = Color(0xFFA0A5BA), fontSize = 12.sp) }

private val SearchIconAlt = 
@Composable { Icon(Icons.Default.Search, null, Modifier.size(16.dp), Color(0xFFA0A5BA)) }

/**
 * The LazyItemScope receiver lets this be passed straight to item(content = ...), as the
 * empty-list placeholder below does.
 */
private val NoMoviesItem: @Composable LazyItemScope.() -> Unit = 
@Composable {
    Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
        Text(
            "No se encontraron películas",
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

private val SearchIconNoModifier = 
@Composable { Icon(Icons.Default.Search, null, tint = Color(0xFFA0A5BA)) }

private val BackIconLabeled = 
@Composable { Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White) }

private val SearchChannelHint = 
@Composable { Text("Buscar por el título del c...", color = Color(0xFFA0A5BA), fontSize = 12.sp) }

private val SearchIcon18 = 
@Composable { Icon(Icons.Default.Search, null, Modifier.size(18.dp), Color(0xFFA0A5BA)) }

private val BackIconLabeledAlt = 
@Composable { Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White) }

private val SearchChannelText = 
@Composable { Text("Buscar canal...", fontSize = 13.sp) }

private val SearchIcon18Small = 
@Composable { Icon(Icons.Default.Search, null, Modifier.size(18.dp)) }

/**
 * Its shape matches a SubcomposeAsyncImage loading slot; it centres a 20dp spinner inside the
 * image's whole area while the picture loads.
 */
private val LoadingIndicatorImage: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = 
@Composable {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }

/**
 * The RowScope receiver makes it usable as the content of a Row-based slot such as a button's
 * content.
 */
private val WatchButtonLabel: @Composable RowScope.() -> Unit = 
@Composable {
                        Text("▶ REPRODUCIR", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

/**
 * Channels of one list: the list name as title, the group entries ("Todas", "Favoritos" and the
 * groups of the list's type) on the left and the channels of the selected entry on the right, a
 * numbered list for live TV and a grid of posters otherwise. A channel opens in the player; its
 * heart toggles the favorite. With initialShowFavoritesOnly only the favorites are shown, under
 * the single "Favoritos" entry. In the TV view mode (saved in settings; "auto" asks the device)
 * the group entries move the remote's focus right into the channels.
 */
@Composable
fun ChannelsScreen(
    targetPlaylistId: Int,
    playlistName: String,
    initialShowFavoritesOnly: Boolean,
    onBack: () -> Unit,
    onNavigateToPlayer: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so the repository is built once per composition, and given the application
    // context instead of the Activity's.
    val repository = remember { DataRepository(context.applicationContext) }
    // The key includes every constructor argument, so another playlist, name or favorites mode
    // gets its own ViewModel. For example, id 5, name "News" and favorites mode give the key
    // "channels_5_News_true".
    val viewModel: ChannelsViewModel = viewModel(
        key = "channels_${targetPlaylistId}_${playlistName}_$initialShowFavoritesOnly"
    ) {
        ChannelsViewModel(repository, targetPlaylistId, initialShowFavoritesOnly, playlistName)
    }
    val groups by viewModel.groups.observeAsState(emptyList())
    // Kept as the State object instead of a delegated value. The object keeps its identity, so the
    // remembered builders below are not rebuilt when only the selection changes.
    val selectedGroup = viewModel.selectedGroup.observeAsState("Todas")
    val channels by viewModel.channels.observeAsState(emptyList())

    // Runs once per ViewModel instance. In favorites mode the entries hold only "Favoritos", so
    // the selection is moved onto it.
    LaunchedEffect(viewModel) {
        if (initialShowFavoritesOnly) viewModel.selectGroup("Favoritos")
    }

    // distinct() keeps the lazy keys unique when a group of the list is itself named like an entry.
    val entries = remember(groups, initialShowFavoritesOnly) {
        // Example: groups ["Noticias", "Todas"] give ["Todas", "Favoritos", "Noticias"].
        if (initialShowFavoritesOnly) listOf("Favoritos") else (listOf("Todas", "Favoritos") + groups).distinct()
    }
    val groupContent = remember(entries, viewModel, selectedGroup) {
        GroupChipContent(entries, viewModel, selectedGroup)
    }
    // No remember keys, so the view mode is read once while the screen stays composed. Any value
    // other than "tv" or "mobile" falls through to device detection.
    val isTvLayout = remember {
        when (repository.getViewMode()) {
            "tv" -> true
            "mobile" -> false
            else -> RemoteActivationManager(context).isTvDevice()
        }
    }
    // Both requesters survive recomposition. channelsFocusRequester is attached to the right
    // column, and CategoryListItem receives both so it can move focus across.
    val categoriesFocusRequester = remember { FocusRequester() }
    val channelsFocusRequester = remember { FocusRequester() }
    val tvGroupContent = remember(entries, viewModel, selectedGroup) {
        CategoryListItem(entries, categoriesFocusRequester, channelsFocusRequester, viewModel, selectedGroup)
    }
    // chunked makes rows of at most three. For example, 7 channels give rows of 3, 3 and 1.
    val columnCount = 3
    val rows = remember(channels) { channels.chunked(columnCount) }
    // Rebuilt whenever rows changes, so the builder never indexes into an outdated row list.
    val rowContent = remember(rows, onNavigateToPlayer, targetPlaylistId, viewModel) {
        ChannelRowItem(rows, columnCount, onNavigateToPlayer, targetPlaylistId, viewModel)
    }

    Column(modifier = modifier.fillMaxSize().background(Color(0xFF12141F))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = BackIconWhite)
            Text(
                text = playlistName,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.width(200.dp).fillMaxHeight().background(Color(0xFF1A1C29))) {
                // Keys are the entry strings themselves, and LazyColumn rejects duplicate keys,
                // which is why entries is made distinct. isTvLayout picks the builder for each
                // item.
                items(
                    count = entries.size,
                    key = ChannelItemKey({ it }, entries),
                    contentType = ChannelItemContentType(ChannelItemNullType, entries)
                ) { index -> if (isTvLayout) tvGroupContent(this, index) else groupContent(this, index) }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().focusRequester(channelsFocusRequester)) {
                // rows is empty only when channels is empty, so the placeholder appears for live
                // and poster layouts alike.
                if (rows.isEmpty()) {
                    item(content = NoMoviesItem)
                } else if (viewModel.targetType == ChannelType.LIVE) {
                    items(count = channels.size, key = { channels[it].id }) { index ->
                        val ch = channels[index]
                        ChannelListItemVertical(
                            index = index + 1,
                            channel = ch,
                            repository = repository,
                            isActive = false,
                            onSelect = remember(onNavigateToPlayer, ch, targetPlaylistId) {
                                ChannelsPlayChannel(onNavigateToPlayer, ch, targetPlaylistId)
                            },
                            onFavorite = remember(viewModel, ch) { ChannelsToggleFavorite(viewModel, ch) }
                        )
                    }
                } else {
                    // Poster rows carry no key and are identified by position. The content type
                    // lets compositions be reused between rows of the same type.
                    items(
                        count = rows.size,
                        contentType = ChannelsItemsContentType(ChannelsItemsDefaultType, rows)
                    ) { index -> rowContent(this, index) }
                }
            }
        }
    }
}
