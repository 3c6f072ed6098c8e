/*
 * Checks favourites end to end. Hearts on the channel list store favourites under identity keys
 * (tvg-id for live channels, the id in the movie URL for movies) and set each channel's isFavorite
 * flag. Refreshing a list from a rewritten M3U file links favourites again when they still exist,
 * even under a new URL or name. Favourites that are gone stay as "[No Disponible]" rows holding
 * their last URL, until they come back or are removed. Stored rows are read back with favorites()
 * and channels().
 */
package com.pelralio.tv

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Favorites toggled on a list, stored by identity, kept or left as "[No Disponible]" across refreshes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class FavoritesTest : AppTest() {
    private val repository by lazy { DataRepository(context) }

    /**
     * Matches the heart by its content description, under a node that also holds the channel's
     * text, so each row's own heart is the one found.
     */
    private fun heart(channel: String, description: String) = hasContentDescription(description) and hasAnyAncestor(hasText(channel))

    private fun clickHeart(channel: String, description: String) {
        // Waits until a matching heart exists, since a row and its current description only show
        // once the list is loaded or the last toggle is displayed.
        compose.waitUntil(15_000) { compose.onAllNodes(heart(channel, description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(heart(channel, description)).performClick()
    }

    @Test
    fun heartOnTheListStoresTheFavoriteByIdentity() {
        val id = runBlocking { repository.addPlaylist("Mi lista", sampleList().path) }
        launch()
        click("Mis Listas")
        click("Abrir")
        clickHeart("Canal Uno", "Agregar a favoritos")
        clickHeart("Pelicula Uno", "Agregar a favoritos")
        compose.waitUntil(15_000) {
            // Canal Uno has tvg-id canal.uno, so its key is "tvgid_canal.uno"; Pelicula Uno's URL
            // carries movie id 10, so its key is "movieid_10"; each key is stored with its type.
            favorites().map { it.favoriteKey to it.type }.toSet() == setOf("tvgid_canal.uno" to "live", "movieid_10" to "movie")
        }
        assertEquals(setOf("Canal Uno", "Pelicula Uno"), channels(id).filter { it.isFavorite }.map { it.name }.toSet())
        clickHeart("Canal Uno", "Quitar de favoritos")
        // Un-hearting Canal Uno deletes its row, leaving only the movie.
        compose.waitUntil(15_000) { favorites().map { it.favoriteKey } == listOf("movieid_10") }
        assertFalse(channels(id).first { it.name == "Canal Uno" }.isFavorite)
    }

    @Test
    fun favoritesOutliveRefreshesAndMissingOnesStayAsNoDisponible() {
        val file = sampleList()
        // A third channel that exists only in this first version of the file, so a later refresh
        // drops it.
        file.appendText("#EXTINF:-1 group-title=\"Deportes\",Canal Tres\nhttp://127.0.0.1:1/live/user/pass/3.ts\n")
        val id = runBlocking { repository.addPlaylist("Mi lista", file.path) }
        fun named(name: String) = channels(id).first { it.name == name }
        runBlocking { listOf("Canal Uno", "Canal Dos", "Canal Tres", "Pelicula Uno").forEach { repository.toggleFavorite(named(it).id) } }
        // A favorite of another list is no placeholder of this one.
        val otra = runBlocking { repository.addPlaylist("Otra lista", m3u("otra.m3u", Triple("Canal Otro", "Noticias", "http://127.0.0.1:1/live/user/pass/5.ts")).path) }
        assertEquals(listOf("Canal Otro"), channels(otra).map { it.name })
        runBlocking { repository.toggleFavorite(channels(otra).single().id) }
        val uno = Triple("Canal Uno", "Noticias", "http://127.0.0.1:1/live/user/pass/11.ts")
        val pelicula = Triple("Pelicula Uno (2020)", "Accion", "http://127.0.0.1:1/movie/user/pass/10.mp4?token=2")
        // Rewrites lista.m3u with Canal Uno under a new URL and the movie under a new name and
        // query; Canal Dos and Canal Tres are left out.
        m3u("lista.m3u", uno, pelicula)
        runBlocking { repository.refreshPlaylist(id, true) }
        // The favourites still present come first, under their new names, then the two missing
        // ones as placeholders; Canal Otro of the other list is not among them.
        assertEquals(listOf("Canal Uno", "Pelicula Uno (2020)", "[No Disponible] Canal Dos", "[No Disponible] Canal Tres"),
            channels(id).filter { it.isFavorite }.map { it.name })
        // The placeholder keeps the URL it had before the refresh.
        assertEquals(DOS_URL, named("[No Disponible] Canal Dos").url)
        val stored = favorites().associateBy { it.name }
        // The stored favourite takes the matched channel's new URL.
        assertEquals(uno.third, stored.getValue("Canal Uno").url)
        assertFalse(stored.getValue("Canal Dos").isAvailable)

        // Removing a placeholder's favourite is final, so Canal Tres does not return.
        runBlocking { repository.toggleFavorite(named("[No Disponible] Canal Tres").id) }
        m3u("lista.m3u", uno, pelicula, Triple("Canal Dos", "Deportes", DOS_URL))
        runBlocking { repository.refreshPlaylist(id, true) }
        // Canal Dos is back in the file, so the real channel replaces its placeholder and stays a
        // favourite.
        assertEquals(listOf("Canal Uno", "Pelicula Uno (2020)", "Canal Dos"), channels(id).filter { it.isFavorite }.map { it.name })
        assertTrue(channels(id).none { it.name.startsWith("[No Disponible]") })
        assertTrue(favorites().all { it.isAvailable })
    }
}
