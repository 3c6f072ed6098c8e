/*
 * Turns each string command received from a flow into an action: navigating to a screen, starting
 * a radio stream, changing the music volume, or finishing the hosting activity. Every emit reads
 * the first playlist from the repository before matching, so playlist-based commands do nothing
 * when there is none. Numbered PLAY_ commands are one-based indexes into either a filtered channel
 * list or the fetched radio list. Any exception thrown while handling a command is printed rather
 * than passed on to the flow.
 */
package com.pelralio.tv

import android.content.Context
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.data.ChannelClassifier
import com.pelralio.tv.data.ChannelType
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * context serves the audio service and radio playback, while composeContext is only searched for
 * its enclosing Activity when EXIT arrives.
 */
internal class RemoteCommandCollector(
    private val repository: DataRepository,
    private val navigateRemote: (NavKey) -> Unit,
    private val remoteManager: RemoteActivationManager,
    private val context: Context,
    private val composeContext: android.content.Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            // This is fetched for every command, even those that ignore it; a null here makes the
            // playlist-dependent branches skip silently.
            val playlist = repository.getAllPlaylistsSync().firstOrNull()
            when {
                value == "HOME" -> navigateRemote(Home)
                value == "GOTO_TV" -> {
                    if (playlist != null) {
                        // Falls back to the first live channel when no last one is returned; if
                        // both are null, the channel list opens instead of the player.
                        val lastLive = repository.getLastLiveChannel(playlist.id) ?: repository.getFirstLiveChannel(
                            playlist.id
                        )
                        if (lastLive != null) {
                            navigateRemote(Player(lastLive.id, playlist.id))
                        } else {
                            navigateRemote(Channels(playlist.id, "TV en Vivo", false))
                        }
                    }
                }
                value == "GOTO_CINE" -> {
                    if (playlist != null) {
                        navigateRemote(Channels(playlist.id, "Películas", false))
                    }
                }
                value == "GOTO_RADIO" -> navigateRemote(RadioOnline)
                value.startsWith("PLAY_TV:") -> {
                    // A missing or non-numeric suffix defaults to 1. For example, "PLAY_TV:3"
                    // takes liveChannels[2], while "PLAY_TV:0" or a number past the end navigates
                    // nowhere.
                    val num = value.substringAfter("PLAY_TV:").toIntOrNull() ?: 1
                    if (playlist != null) {
                        val liveChannels = repository.getChannelsByPlaylistSync(playlist.id)
                            .filter { ChannelClassifier.getChannelType(it) == ChannelType.LIVE }
                        liveChannels.getOrNull(num - 1)?.let { channel ->
                            navigateRemote(Player(channel.id, playlist.id))
                        }
                    }
                }
                value.startsWith("PLAY_CINE:") -> {
                    // Same indexing as PLAY_TV, but counted only over channels classified as
                    // MOVIE.
                    val num = value.substringAfter("PLAY_CINE:").toIntOrNull() ?: 1
                    if (playlist != null) {
                        val movies = repository.getChannelsByPlaylistSync(playlist.id)
                            .filter { ChannelClassifier.getChannelType(it) == ChannelType.MOVIE }
                        movies.getOrNull(num - 1)?.let { channel ->
                            navigateRemote(Player(channel.id, playlist.id))
                        }
                    }
                }
                value.startsWith("PLAY_RADIO:") -> {
                    val num = value.substringAfter("PLAY_RADIO:").toIntOrNull() ?: 1
                    // Radio numbers follow the order fetchRadios returns, with no playlist needed;
                    // the radio screen is opened before playback is started.
                    val radios = remoteManager.fetchRadios()
                    val radio = radios.getOrNull(num - 1)
                    if (radio != null) {
                        navigateRemote(RadioOnline)
                        com.pelralio.tv.ui.radio.RadioPlayerManager.playRadio(context, radio)
                    }
                }
                value == "VOL_UP" -> {
                    // as? yields null if the service is not an AudioManager, which makes the
                    // adjustment a no-op; FLAG_SHOW_UI displays the system volume bar.
                    val audio = context.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
                    audio?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_RAISE, android.media.AudioManager.FLAG_SHOW_UI)
                }
                value == "VOL_DOWN" -> {
                    val audio = context.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
                    audio?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_LOWER, android.media.AudioManager.FLAG_SHOW_UI)
                }
                value == "MUTE" -> {
                    val audio = context.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
                    audio?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_TOGGLE_MUTE, android.media.AudioManager.FLAG_SHOW_UI)
                }
                value == "EXIT" -> {
                    // Unwraps ContextWrapper layers until it reaches an Activity; if none is
                    // found, EXIT does nothing.
                    var ctx = composeContext
                    var activity: android.app.Activity? = null
                    while (ctx is android.content.ContextWrapper) {
                        if (ctx is android.app.Activity) {
                            activity = ctx
                            break
                        }
                        ctx = ctx.baseContext
                    }
                    activity?.finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
