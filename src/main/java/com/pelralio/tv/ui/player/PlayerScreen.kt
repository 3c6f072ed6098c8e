/*
 * Keeps playback state in remembered MutableState values and ties them together with effects. The
 * playlist's channels LiveData fills channels and currentChannelIndex. The channel at that index
 * drives a LaunchedEffect that loads it into the single remembered ExoPlayer and fetches its EPG.
 * A per-channel PlayerListener receives the buffering, error and retry states to write back.
 * Category filtering is derived state (favoriteIds, categories, visibleChannels) recomputed from
 * channels. The three layouts (picture-in-picture, phone portrait, and the sidebar form used on TV
 * and in phone landscape) reuse the same channelInfo, video and channelList lambdas. Each window,
 * Wi-Fi, lifecycle and orientation hook lives in a DisposableEffect whose returned result runs
 * when it leaves.
 */
package com.pelralio.tv.ui.player

import android.content.Context
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.pelralio.tv.MainActivity
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.ChannelClassifier
import com.pelralio.tv.data.ChannelType
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RemoteActivationManager
import kotlinx.coroutines.Job

/**
 * Plays [targetChannelId] of [targetPlaylistId] with a Media3 ExoPlayer shown in a PlayerView, and
 * switches through that list's channels of the same type, filtered by category. On TV the lists
 * are a sidebar opened with OK; on a phone they sit under the video in portrait and open from a
 * button in landscape. While shown it keeps the screen on, holds a Wi-Fi lock, remembers the last
 * live channel, reports its activity and marks the player active for picture-in-picture.
 */
@Composable
fun PlayerScreen(targetChannelId: Int, targetPlaylistId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val repository = remember { DataRepository(context.applicationContext) }
    // Computed once while the screen stays in composition; a different answer later is not seen
    // until the screen is recreated.
    val isTvDevice = remember {
        RemoteActivationManager(context).isTvDevice()
    }
    // Read on each recomposition, so rotating a phone switches between the portrait column and the
    // sidebar layout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Read through .value during composition. When it is true, the layout below draws the video
    // alone.
    val isPip = MainActivity.isPipMode.value

    // Holds every channel of the playlist that shares the playing channel's type.
    // currentChannelIndex indexes this list, not visibleChannels.
    val channels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val currentChannelIndex = remember { mutableStateOf(0) }
    // Read only as a key of favoriteIds, so any change to it recomputes that set. It is handed to
    // the favorite action and the list rows.
    val favoriteVersion = remember { mutableStateOf(0) }
    // "Todas" and "Favoritos" are the two fixed categories matched by visibleChannels. Any other
    // value is compared against groupName.
    val selectedCategory = remember { mutableStateOf("Todas") }
    val showSidebarList = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val hasError = remember { mutableStateOf(false) }
    val retryCount = remember { mutableStateOf(0) }
    val autoReconnecting = remember { mutableStateOf(false) }
    // The same state is shared with each PlayerListener and with PlayerDisposableEffect.
    val retryJob = remember { mutableStateOf<Job?>(null) }
    val isPlaybackActive = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val nowProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val nextProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val showRewindAnimation = remember { mutableStateOf(false) }
    val showForwardAnimation = remember { mutableStateOf(false) }
    // Used only on TV. The root box attaches the first requester, the second is handed to the
    // sidebar's category items, and the sidebar effect moves focus between them.
    val rootFocusRequester = remember { FocusRequester() }
    val sidebarFocusRequester = remember { FocusRequester() }

    // There is one player for the whole screen, so switching channels replaces its media item
    // instead of building a new player.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // The media id is the channel id and the uri its stream url.
    val buildMediaItem: (Channel) -> MediaItem = remember {
        { channel -> MediaItem.Builder().setMediaId(channel.id.toString()).setUri(channel.url).build() }
    }
    // Plays only when the lifecycle is at least STARTED. A channel loaded while the screen is
    // stopped therefore stays paused until the ON_START handler below plays it.
    val playIfStarted: () -> Unit = remember(exoPlayer, lifecycleOwner) {
        { if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) exoPlayer.play() }
    }
    // Keyed on the remembered player, so its returned ExoPlayerDisposable result runs once, when
    // the screen leaves.
    DisposableEffect(exoPlayer) { ExoPlayerDisposable(exoPlayer) }

    // Keyed on the playlist id, so the LiveData is requested once per playlist rather than on
    // every recomposition.
    val playlistChannels by remember(targetPlaylistId) {
        repository.getChannelsForPlaylist(targetPlaylistId)
    }.observeAsState()
    LaunchedEffect(playlistChannels) {
        // The observed value is null before the first emission, so the effect returns until the
        // list arrives.
        val list = playlistChannels ?: return@LaunchedEffect
        // The first load starts on the target; a reload (a favorite change re-emits the list)
        // keeps the playing channel.
        val channel = channels.value.getOrNull(currentChannelIndex.value)
            ?: list.firstOrNull { it.id == targetChannelId }
        // Filtering by the chosen channel's type keeps live channels apart from other types. If
        // the target id is not in the list on the first load, channel is null, the whole list is
        // kept, and the index stays at 0, so the list's first entry plays.
        channels.value = if (channel != null) list.filter { it.type == channel.type } else list
        // Runs only when a channel was found. ChannelIndexSync gets the state holding the new
        // list, that channel and the index state, and its returned function is called at once.
        if (channel != null) ChannelIndexSync(channels, channel, currentChannelIndex)()
    }

    // Null until the list loads or whenever the index is out of range. In that case the
    // per-channel listener, the loading effect and the info bar are all skipped.
    val currentChannel = channels.value.getOrNull(currentChannelIndex.value)
    // Any type other than LIVE counts as VOD here. It selects the poster grid and lets Left and
    // Right seek on TV.
    val isVod = currentChannel != null && ChannelClassifier.getChannelType(currentChannel) != ChannelType.LIVE
    // Recomputed when the list or favoriteVersion changes. The flags come from the Channel objects
    // of the last stored list.
    val favoriteIds = remember(channels.value, favoriteVersion.value) {
        channels.value.filter { it.isFavorite }.map { it.id }.toSet()
    }
    val categories = remember(channels.value) {
        // The two fixed entries always come first, followed by each group name once in first-seen
        // order. For example, groups News, Sports, News give Todas, Favoritos, News, Sports.
        listOf("Todas", "Favoritos") + channels.value.map { it.groupName }.distinct()
    }
    // Keyed on favoriteIds as well, so the Favoritos view refilters as soon as that set is
    // recomputed.
    val visibleChannels = remember(channels.value, selectedCategory.value, favoriteIds) {
        when (selectedCategory.value) {
            "Todas" -> channels.value
            "Favoritos" -> channels.value.filter { it.id in favoriteIds }
            else -> channels.value.filter { it.groupName == selectedCategory.value }
        }
    }

    if (currentChannel != null) {
        // Keyed on the channel, so each switch runs the previous effect's returned result and
        // registers a new listener that captures the new channel.
        DisposableEffect(exoPlayer, currentChannel) {
            val listener = PlayerListener(
                isBuffering, hasError, retryCount, autoReconnecting, retryJob, isPlaybackActive,
                scope, errorMessage, currentChannel, exoPlayer, buildMediaItem, playIfStarted
            )
            exoPlayer.addListener(listener)
            PlayerDisposableEffect(exoPlayer, listener, retryJob)
        }
    }
    LaunchedEffect(currentChannel) {
        val channel = currentChannel ?: return@LaunchedEffect
        // Cleared before loading, so an error from the previous channel is not shown over the new
        // one.
        hasError.value = false
        // setMediaItem replaces whatever was loaded, and prepare must follow it before playback
        // can start.
        exoPlayer.setMediaItem(buildMediaItem(channel))
        exoPlayer.prepare()
        playIfStarted()
        val isLive = ChannelClassifier.getChannelType(channel) == ChannelType.LIVE
        // Reports "live_tv" for live channels and "movie" for every other type, together with the
        // channel name.
        EstadoTiempoRealManager.updateActivity(if (isLive) "live_tv" else "movie", channel.name)
        // Only live channels are remembered: the last channel is looked up among the live ones.
        if (isLive) repository.saveLastChannel(targetPlaylistId, channel.name, channel.url)
        // Both guide lookups use the channel's tvgId and run after playback has already been
        // started.
        nowProgram.value = repository.getCurrentProgram(channel.tvgId)
        nextProgram.value = repository.getNextProgram(channel.tvgId)
    }

    // Keyed on Unit, so it is set up once, and its returned result runs only when the player
    // leaves the composition.
    DisposableEffect(Unit) { ActivityIdleDisposable() }
    DisposableEffect(activity) {
        // The flag is added on entry. The returned WindowFlagsDisposable(activity) is what runs
        // when the effect leaves or the activity changes.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagsDisposable(activity)
    }
    DisposableEffect(activity) {
        // Set on entry. The returned PlayerExitDisposable gets isTvDevice and the activity for
        // when the effect leaves.
        MainActivity.isPlayerActive = true
        PlayerExitDisposable(isTvDevice, activity)
    }
    DisposableEffect(context) {
        // as? yields null instead of throwing when the service is not a WifiManager. The lock is
        // then null, and every later ?. call skips it.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        val wifiLock = wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PelraLioPlayer")
        // A failed acquire is printed, and playback continues without the lock.
        try {
            wifiLock?.acquire()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        WifiLockDisposable(wifiLock)
    }
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Stopped (not picture-in-picture, which stays started) pauses; started again plays.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) exoPlayer.pause()
            else if (event == Lifecycle.Event.ON_START) exoPlayer.play()
        }
        // The observer stays registered until the returned LifecycleObserverDisposable result
        // runs.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Only phones get the orientation listener. The activity is its context when there is one, and
    // the composition's context is used otherwise.
    if (!isTvDevice) {
        DisposableEffect(activity) {
            val orientationListener = PlayerOrientationListener(activity ?: context)
            orientationListener.enable()
            OrientationListenerDisposer(orientationListener)
        }
    }
    // Keyed on the flag, so each change from false to true launches resetRewindAnimation. Setting
    // it to true while it is already true relaunches nothing.
    LaunchedEffect(showRewindAnimation.value) {
        if (showRewindAnimation.value) resetRewindAnimation(showRewindAnimation)
    }
    // Same pattern as the rewind flag, for the forward animation.
    LaunchedEffect(showForwardAnimation.value) {
        if (showForwardAnimation.value) resetForwardAnimation(showForwardAnimation)
    }
    // Back closes an open sidebar first; with it closed, back leaves the player.
    BackHandler(enabled = showSidebarList.value) { showSidebarList.value = false }
    if (isTvDevice) {
        // Relaunched on every open and close of the sidebar. A change during the one-frame wait
        // cancels the pending request.
        LaunchedEffect(showSidebarList.value) {
            // One frame lets the lists lay out; focus then goes to the selected category when the
            // sidebar opens and back to the video when it closes.
            withFrameNanos { }
            // requestFocus throws IllegalStateException when its requester is not attached to any
            // node. The exception is printed and focus stays where it was.
            try {
                if (showSidebarList.value) sidebarFocusRequester.requestFocus() else rootFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    // Draws nothing until a channel is loaded. isFavorite comes from favoriteIds rather than the
    // channel object, so it follows favoriteVersion.
    val channelInfo: @Composable (Modifier) -> Unit = { modifier ->
        if (currentChannel != null) {
            PlayerChannelInfo(
                channel = currentChannel,
                isFavorite = currentChannel.id in favoriteIds,
                nowProgram = nowProgram.value,
                nextProgram = nextProgram.value,
                scope = scope,
                repository = repository,
                favoriteVersion = favoriteVersion,
                onBack = onBack,
                modifier = modifier
            )
        }
    }
    // useController is false on TV, where the root box's key handler does the seeking. The error
    // message is passed only while hasError is set, and null otherwise.
    val video: @Composable (Modifier) -> Unit = { modifier ->
        PlayerVideo(
            exoPlayer = exoPlayer,
            useController = !isTvDevice,
            isBuffering = isBuffering.value,
            errorMessage = if (hasError.value) errorMessage.value else null,
            showRewindAnimation = showRewindAnimation.value,
            showForwardAnimation = showForwardAnimation.value,
            modifier = modifier
        )
    }
    // Phone lists: a grid of posters for movies and series, numbered rows for live channels.
    val channelList: @Composable (Modifier) -> Unit = { modifier ->
        if (isVod) {
            // Items are addressed by their index in visibleChannels. The full channels state and
            // currentChannelIndex are passed as well, because the playing index refers to
            // channels, not to the filtered list.
            val gridItem = PlayerChannelItem(visibleChannels, scope, repository, channels, currentChannelIndex)
            LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), modifier = modifier) {
                items(
                    count = visibleChannels.size,
                    key = PlayerItemKey({ (it as Channel).id }, visibleChannels),
                    contentType = PlayerItemContentType(NullContentType, visibleChannels)
                ) { index -> gridItem(this, index) }
            }
        } else {
            val rowItem = ChannelItemContent(
                visibleChannels, currentChannel, repository, scope, channels, currentChannelIndex, favoriteVersion
            )
            LazyColumn(modifier = modifier) {
                // Each key joins the id and the index: channel 42 at index 3 gives "42_3", so the
                // same id appearing twice in the list still yields distinct keys.
                items(
                    count = visibleChannels.size,
                    key = IndexedItemKey({ index, channel -> "${channel.id}_$index" }, visibleChannels),
                    contentType = IndexedItemContentType(visibleChannels)
                ) { index -> rowItem.Content(this, index) }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(
                if (isTvDevice) {
                    // On TV the root box is focusable and attached to rootFocusRequester, so it
                    // receives remote keys while the sidebar is closed.
                    Modifier
                        .focusRequester(rootFocusRequester)
                        .onKeyEvent { event ->
                            // With the sidebar open its rows handle the keys.
                            if (event.type != KeyEventType.KeyDown || showSidebarList.value) {
                                false
                            } else when (event.key) {
                                // Centre, the Enter keys and Menu all open the sidebar, and
                                // consuming the event stops it from going any further.
                                Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.Menu -> {
                                    showSidebarList.value = true
                                    true
                                }
                                // For live channels, Left and Right are not consumed here.
                                Key.DirectionLeft -> if (isVod) {
                                    // Rewinds 10 s, clamped at 0: from 6,000 ms the seek goes to 0
                                    // instead of -4,000.
                                    exoPlayer.seekTo((exoPlayer.currentPosition - 10_000).coerceAtLeast(0))
                                    showRewindAnimation.value = true
                                    true
                                } else false
                                Key.DirectionRight -> if (isVod) {
                                    // Skips 10 s ahead: from 6,000 ms the seek goes to 16,000.
                                    exoPlayer.seekTo(exoPlayer.currentPosition + 10_000)
                                    showForwardAnimation.value = true
                                    true
                                } else false
                                else -> false
                            }
                        }
                        .focusable()
                } else Modifier
            )
    ) {
        // Picture-in-picture takes priority over every other layout, then phone portrait. All
        // other cases (TV, phone landscape) use full-screen video with the overlaid sidebar.
        if (isPip) {
            video(Modifier.fillMaxSize())
        } else if (!isTvDevice && !isLandscape) {
            Column(modifier = Modifier.fillMaxSize().background(Color(0xFF14161F))) {
                video(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                channelInfo(Modifier)
                // The chips get the selectedCategory state. visibleChannels is keyed on that
                // state, so a change refilters the list below.
                val chipItem = CategoryChipItem(categories, selectedCategory)
                LazyRow(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
                    items(
                        count = categories.size,
                        contentType = CategoryContentType(NullContentType, categories)
                    ) { index -> chipItem.Content(this, index) }
                }
                // weight(1f) gives the list all the height left under the video, the info bar and
                // the chips.
                channelList(Modifier.fillMaxWidth().weight(1f))
            }
        } else {
            video(Modifier.fillMaxSize())
            if (showSidebarList.value) {
                // The overlay covers the video only while showSidebarList is true, and the video
                // keeps playing underneath.
                Column(modifier = Modifier.fillMaxSize().background(Color(0x99000000))) {
                    channelInfo(Modifier)
                    Row(modifier = Modifier.weight(1f).background(Color(0xE614161F))) {
                        if (isTvDevice) {
                            // Channels on the left, categories on the right: Right on a category
                            // closes the sidebar, Left goes back to the channels.
                            LazyColumn(modifier = Modifier.width(360.dp).fillMaxHeight()) {
                                // Besides the filtered list and the current channel, each row gets
                                // showSidebarList, the full channels state, the index and
                                // favoriteIds.
                                items(
                                    count = visibleChannels.size,
                                    key = ItemKeyAt({ (it as Channel).id }, visibleChannels),
                                    contentType = ItemContentTypeAt(NullContentType, visibleChannels)
                                ) { index ->
                                    PlayerScreenItemContent(
                                        index, visibleChannels, currentChannel, scope, repository,
                                        showSidebarList, channels, currentChannelIndex, favoriteIds
                                    )
                                }
                            }
                            // Only these category items receive sidebarFocusRequester, which the
                            // focus effect above targets when the sidebar opens.
                            val sidebarItem = SidebarCategoryItem(
                                categories, selectedCategory, sidebarFocusRequester, showSidebarList
                            )
                            LazyColumn(modifier = Modifier.width(220.dp).fillMaxHeight()) {
                                items(
                                    count = categories.size,
                                    contentType = ItemContentTypeAt(NullContentType, categories)
                                ) { index -> sidebarItem(this, index) }
                            }
                        } else {
                            // In phone landscape the categories sit on the left, followed by the
                            // same channelList used in portrait.
                            val categoryItem = SelectableCategoryItem(categories, selectedCategory)
                            LazyColumn(modifier = Modifier.width(180.dp).fillMaxHeight()) {
                                items(
                                    count = categories.size,
                                    contentType = CategoryKey(NullItemKey, categories)
                                ) { index -> categoryItem.Content(this, index) }
                            }
                            channelList(Modifier.width(340.dp).fillMaxHeight())
                        }
                    }
                }
            }
            // On phones this button at the right edge toggles the sidebar. On TV the sidebar opens
            // from the remote keys instead.
            if (!isTvDevice) {
                IconButton(
                    onClick = { showSidebarList.value = !showSidebarList.value },
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    Icon(Icons.AutoMirrored.Filled.List, "Lista de canales", tint = Color.White)
                }
            }
        }
    }
}
