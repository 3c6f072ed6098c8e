/*
 * Drives the channels screen under Robolectric and Compose test rules. A sample M3U list is stored
 * through DataRepository before launch, then each UI test goes through "Mis Listas" and "Abrir"
 * and checks which groups and channels show, that choosing a group hides the others, that
 * "Favoritos" narrows the view to favourites, and that the remote's D-pad can reach and open a
 * channel in TV view mode. The last test builds ChannelsViewModel directly to check how the list
 * name picks the type of the groups it returns.
 */
package com.pelralio.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.ui.channels.ChannelsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A list's groups by type, "Todas" and "Favoritos", and a channel opened in the player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ChannelsTest : AppTest() {
    /**
     * Lazy, so DataRepository is built on first use inside a test rather than when the test
     * instance is created.
     */
    private val repository by lazy { DataRepository(context) }

    /**
     * Returns the new list's id, which the favourites and group tests use to read or build from
     * that list.
     */
    private fun addList() = runBlocking { repository.addPlaylist("Mi lista", sampleList().path) }

    @Test
    fun listShowsItsGroupsAndOpensAChannelInThePlayer() {
        addList()
        launch()
        click("Mis Listas")
        click("Abrir")
        waitText("Pelicula Uno")
        listOf("Todas", "Favoritos", "Noticias", "Deportes", "Accion", "Dramas", "Canal Uno").forEach { assertTrue(it, shown(it)) }
        click("Deportes")
        // Waiting for "Canal Uno" to vanish confirms the Deportes filter took effect before a
        // channel in it is clicked.
        waitGone("Canal Uno")
        click("Canal Dos")
        waitPlaying(DOS_URL)
    }

    @Test
    fun favoritesTileAndEntryShowOnlyFavorites() {
        val id = addList()
        // The favourite is stored before launch, so every screen reads it from the start.
        runBlocking { repository.updateFavorite(channels(id).first { it.name == "Canal Dos" }.id, true) }
        launch()
        waitText("Mi lista")
        click("Favoritos")
        waitText("Canal Dos")
        // The Favoritos tile shows only favourites: neither the "Todas" entry nor a non-favourite
        // channel appears.
        assertTrue(!shown("Todas") && !shown("Canal Uno"))
        compose.onNodeWithContentDescription("Atrás").performClick()
        click("Mis Listas")
        click("Abrir")
        waitText("Canal Uno")
        click("Favoritos")
        waitGone("Canal Uno")
        assertTrue(shown("Canal Dos"))
    }

    @Test
    fun liveTvIsANumberedListThatTheRemoteReachesInTvViewMode() {
        // Named "TV en Vivo" so the list counts as live: channels are numbered and the movie stays
        // out.
        runBlocking { repository.addPlaylist("TV en Vivo", sampleList().path) }
        prefs().edit().putString("view_mode", "tv").commit()
        launch()
        click("Mis Listas")
        click("Abrir")
        waitText("Canal Dos")
        assertTrue(shown("1") && shown("2") && !shown("Pelicula Uno"))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Focus is put on the Deportes group directly, then DPAD_CENTER selects it.
        compose.onNodeWithText("Deportes").performSemanticsAction(SemanticsActions.RequestFocus)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitGone("Canal Uno")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // DPAD_RIGHT moves into the channel column; pressing centre waits until Canal Dos, left
        // alone by the Deportes filter, holds focus.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Canal Dos") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitPlaying(DOS_URL)
    }

    @Test
    fun listNameChoosesTheTypeOfItsGroups() {
        val id = addList()
        fun groups(name: String) = ChannelsViewModel(repository, id, false, name).groups.await()
        assertEquals(listOf("Accion"), groups("Mis Peliculas"))
        // Although the name also holds "Shows" and "Live", it still yields only the movie group.
        assertEquals(listOf("Accion"), groups("Movie Shows Live"))
        assertEquals(listOf("Dramas"), groups("Series HD"))
        assertEquals(listOf("Noticias", "Deportes"), groups("TV en Vivo"))
        // A name with no type word keeps all four groups, in the list's order.
        assertEquals(listOf("Noticias", "Deportes", "Accion", "Dramas"), groups("Mi lista"))
    }
}
