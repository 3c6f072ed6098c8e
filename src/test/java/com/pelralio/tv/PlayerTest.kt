/*
 * Opens channels from the list screen into the player and checks it through both the UI and the
 * ExoPlayer found in the activity's view tree. It covers the now/next lines from programmes
 * inserted straight into IPTVDatabase, and the keep-screen-on flag and MainActivity.isPlayerActive
 * while playing. It also covers the activity state reported to EstadoTiempoRealManager, retries on
 * unreachable streams, switching channels, remembering only live channels, and the favourite
 * heart. Back and remote keys close the sidebar before the player. Analytics listeners added to
 * the player count loads, errors and the release.
 */
package com.pelralio.tv

import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.PlayerView
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.IPTVDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player plays the chosen channel, switches, remembers, retries and lets go on exit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class PlayerTest : AppTest() {
    private val repository by lazy { DataRepository(context) }

    private fun addList() = runBlocking { repository.addPlaylist("Mi lista", sampleList().path) }

    private fun openChannel(name: String) {
        launch()
        click("Mis Listas")
        click("Abrir")
        click(name)
    }

    /** The ExoPlayer the screen hands to its PlayerView. */
    private fun player(): ExoPlayer {
        // Depth-first search: a PlayerView yields its player if it is an ExoPlayer, otherwise each
        // child of a ViewGroup is searched in order and the first match wins.
        fun find(view: View): ExoPlayer? = (view as? PlayerView)?.player as? ExoPlayer
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var player: ExoPlayer? = null
        // Polled because the PlayerView only exists once the player screen is composed; onActivity
        // sets `player` before the check reads it.
        compose.waitUntil(15_000) { scenario!!.onActivity { player = find(it.window.decorView) }; player != null }
        return player!!
    }

    private fun screenKeptOn(): Boolean {
        var on = false
        // Infix `and` binds tighter than `!=`, so this tests the keep-screen-on bit of the window
        // flags.
        scenario!!.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun playsTheChosenChannelSwitchesRemembersAndLetsGoOnExit() {
        addList()
        val now = System.currentTimeMillis()
        runBlocking(Dispatchers.IO) {
            // Noticiero spans the present minute and Resumen follows it under canal.uno, which
            // gives the Ahora and Siguiente lines.
            IPTVDatabase.getDatabase(context).iptvDao().insertEpgPrograms(listOf(
                EpgProgram("canal.uno", "Noticiero", "", now - 60_000, now + 60_000),
                EpgProgram("canal.uno", "Resumen", "", now + 60_000, now + 120_000)))
        }
        openChannel("Canal Uno")
        waitPlaying(UNO_URL)
        waitText("Ahora: Noticiero")
        waitText("Siguiente: Resumen")
        assertTrue(MainActivity.isPlayerActive && screenKeptOn())
        assertEquals("live_tv", EstadoTiempoRealManager.currentActivityState)
        val player = player()
        var released = false
        var hlsPlaylistLoads = 0
        // Added after playback starts, so it counts only later events: manifest loads are the
        // requests for the stream's playlist, and the release marks the exit.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) { released = true }
            override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData, retryCount: Int) {
                if (data.dataType == C.DATA_TYPE_MANIFEST) hlsPlaylistLoads++
            }
        })
        waitText("Reconectando automáticamente")
        // A playlist load after the reconnect message shows the player went back to the stream.
        compose.waitUntil(15_000) { compose.waitForIdle(); hlsPlaylistLoads > 0 }

        click("Canal Dos")
        waitPlaying(DOS_URL)
        compose.waitUntil(15_000) { prefs().getString("last_channel_name_global", "") == "Canal Dos" }
        // The player's list holds only live channels.
        assertFalse("movies stay out of the live list", shown("Pelicula Uno"))
        click("Noticias")
        compose.waitUntil(15_000) { count("Canal Dos") == 1 && count("Canal Uno") == 1 }

        compose.onNodeWithContentDescription("Atrás").performClick()
        // Leaving the player must release the ExoPlayer; waitForIdle lets pending UI work run
        // between polls.
        compose.waitUntil(15_000) { compose.waitForIdle(); released }
        waitText("Todas")
        // On exit, both the player flag and the keep-screen-on flag are cleared, and the state
        // returns to "reposo".
        assertFalse(MainActivity.isPlayerActive || screenKeptOn())
        assertEquals("reposo", EstadoTiempoRealManager.currentActivityState)
    }

    @Test
    fun anUnreachableStreamIsRetriedAndAMovieIsNotRemembered() {
        addList()
        openChannel("Pelicula Uno")
        // A movie also plays and reports the "movie" state, but it must never be saved as the last
        // channel.
        waitPlaying("http://127.0.0.1:1/movie/user/pass/10.mp4")
        assertEquals("movie", EstadoTiempoRealManager.currentActivityState)
        var errors = 0
        player().addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) { errors++ }
        })
        waitText("Reconectando automáticamente")
        // At least two errors means the player tried the stream again after the first failure.
        compose.waitUntil(20_000) { compose.waitForIdle(); errors >= 2 }
        // Still empty: nothing was saved for the movie.
        assertEquals("", prefs().getString("last_channel_name_global", ""))
    }

    @Test
    fun theHeartOfThePlayingChannelTogglesBothWays() {
        val id = addList()
        openChannel("Canal Uno")
        waitPlaying(UNO_URL)
        fun uno() = channels(id).first { it.name == "Canal Uno" }.isFavorite
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.waitUntil(15_000) { uno() }
        click("Favoritos")
        // Once it is a favourite, Canal Uno shows a second time after opening Favoritos;
        // un-hearting brings it back to one.
        compose.waitUntil(15_000) { count("Canal Uno") == 2 }
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.waitUntil(15_000) { !uno() }
        compose.waitUntil(15_000) { count("Canal Uno") == 1 }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun backClosesTheSidebarFirstThenThePlayer() {
        addList()
        openChannel("Canal Uno")
        waitPlaying(UNO_URL)
        compose.onNodeWithContentDescription("Lista de canales").performClick()
        compose.waitUntil(15_000) { count("Canal Uno") == 2 }
        // The first Back only closes the sidebar, whose channel names disappear, and the player
        // stays active.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(15_000) { count("Canal Uno") == 0 }
        assertTrue(MainActivity.isPlayerActive)
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Todas")
        assertFalse(MainActivity.isPlayerActive)
    }

    @Test
    fun onTvOkOpensTheSidebarWhereAChannelIsChosenAndBackClosesItBeforeThePlayer() {
        // Leanback makes the app behave as on a TV, where DPAD_CENTER opens the sidebar.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        addList()
        openChannel("Canal Uno")
        waitPlaying(UNO_URL)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntil(15_000) { count("Canal Uno") == 2 }
        click("Canal Dos")
        waitPlaying(DOS_URL)
        // The remote's Back closes the sidebar first; a second Back leaves the player.
        key(KeyEvent.KEYCODE_BACK)
        compose.waitUntil(15_000) { count("Canal Dos") == 0 }
        assertTrue(MainActivity.isPlayerActive)
        key(KeyEvent.KEYCODE_BACK)
        waitText("Todas")
        assertFalse(MainActivity.isPlayerActive)
    }
}
