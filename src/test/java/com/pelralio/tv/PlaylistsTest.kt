/*
 * Drives the Playlists screen through its Compose nodes and checks each result against what
 * DataRepository stores. The helpers build the pieces every test needs: an M3U file with six typed
 * entries, the route from manual mode to this screen, form filling, and a wait on the stored list
 * count. A list is added either by typing a local file path or a URL the backend serves under
 * /archivos/, or directly through the repository. Each test then polls the repository, because the
 * download and parsing run after the click returns.
 */
package com.pelralio.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelralio.tv.data.DataRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Playlists screen lists, adds (file path or http URL), refreshes, deletes and opens lists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class PlaylistsTest : AppTest() {
    /**
     * Created on first use, so it is built while a test runs and not when the class is
     * constructed.
     */
    private val repository by lazy { DataRepository(context) }

    /**
     * runBlocking holds the calling thread until the read returns, so the result can be used
     * directly inside waitUntil conditions.
     */
    private fun playlists() = runBlocking { repository.getAllPlaylistsSync() }

    /** Two live channels, two movies and two series episodes. */
    private fun mixedList(fileName: String) = m3u(
        fileName,
        Triple("Canal Uno", "Noticias", "http://127.0.0.1:1/live/u/p/1.ts"),
        Triple("Canal Dos", "Deportes", "http://127.0.0.1:1/2.m3u8"),
        Triple("Pelicula Uno", "Accion", "http://127.0.0.1:1/movie/u/p/10.mp4"),
        Triple("Pelicula Dos", "Estrenos", "http://127.0.0.1:1/vod/11.mkv"),
        Triple("Serie Uno S01E01", "Dramas", "http://127.0.0.1:1/series/u/p/20.mkv"),
        Triple("Serie Dos S01E01", "Series Latinas", "http://127.0.0.1:1/vod/21.mp4"),
    )

    /** A device set to manual mode with no lists opens the configuration choice; manual leads here. */
    private fun openPlaylistsScreen() {
        // commit() writes synchronously, so the mode is already saved when launch() reads it.
        prefs().edit().putString("modo_configuracion", "manual").commit()
        launch()
        click("Configuración manual")
        // This text also shows that the repository starts with no lists.
        waitText("No hay listas guardadas")
    }

    private fun add(name: String, url: String) {
        // Combining the text with hasSetTextAction matches only the editable field, not a plain
        // label with the same words.
        compose.onNode(hasSetTextAction() and hasText("Nombre de la lista")).performTextInput(name)
        compose.onNode(hasSetTextAction() and hasText("URL o ruta del archivo M3U")).performTextInput(url)
        click("Agregar lista")
    }

    /**
     * The condition uses ==, so the wait also continues if more lists are stored than expected.
     * waitForIdle lets Compose and the main looper settle before each repository read.
     */
    private fun waitStored(count: Int) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        playlists().size == count
    }

    @Test
    fun listsAddedFromAFileAndAnHttpUrlShowTheirChannels() {
        // This is the file the backend serves at /archivos/web.m3u, which the second add uses.
        mixedList("web.m3u")
        openPlaylistsScreen()
        // The same six entries, read from a local path this time.
        add("Lista archivo", mixedList("archivo.m3u").path)
        waitStored(1)
        add("Lista web", "${backend.url}/archivos/web.m3u")
        waitStored(2)
        waitText("Lista web")
        assertTrue(shown("Lista archivo"))
        // Both lists, one from a file and one over http, must parse into the same 2/2/2 split. The
        // list name is the assertion message, so a failure names the list that broke.
        playlists().forEach { list ->
            val types = channels(list.id).groupingBy { it.type }.eachCount()
            assertEquals(list.name, mapOf("LIVE" to 2, "MOVIE" to 2, "SERIES" to 2), types)
        }
        // Index 1 is the second "Abrir" button in node order. Both lists hold the same channels,
        // so whichever one opens must show them all.
        compose.onAllNodesWithText("Abrir")[1].performClick()
        waitText("Serie Dos S01E01")
        listOf("Canal Uno", "Canal Dos", "Pelicula Dos", "Serie Uno S01E01", "Series Latinas").forEach { assertTrue(it, shown(it)) }
    }

    @Test
    fun sameUrlAgainRefreshesTheListAndDeleteTakesItsChannels() {
        val file = mixedList("web.m3u")
        // Stored directly through the repository, so the screen starts with one list already
        // saved.
        runBlocking { repository.addPlaylist("Lista web", "${backend.url}/archivos/web.m3u") }
        launch()
        click("Mis Listas")
        waitText("Nombre de la lista")
        // A seventh entry is added after the first download, so only a fresh download can bring
        // "Canal Tres" in.
        file.appendText("#EXTINF:-1 group-title=\"Noticias\",Canal Tres\nhttp://127.0.0.1:1/live/u/p/3.ts\n")
        // Same URL under a new name.
        add("Lista del hogar", "${backend.url}/archivos/web.m3u")
        waitText("Lista del hogar")
        // single() fails if re-adding the URL created a second list instead of reusing the first.
        val list = playlists().single()
        compose.waitUntil(20_000) { compose.waitForIdle(); channels(list.id).any { it.name == "Canal Tres" } }
        // The six original entries plus the appended one give 7.
        assertEquals(7, channels(list.id).size)

        click("Eliminar")
        waitText("No hay listas guardadas")
        assertTrue(playlists().isEmpty())
        // Deleting the list must also remove its channels, not only the list row.
        assertTrue(channels(list.id).isEmpty())
    }

    @Test
    fun incompleteFormOrUnreadableListAddsNothing() {
        openPlaylistsScreen()
        // Submitting the empty form must add nothing.
        click("Agregar lista")

        // A missing file, a URL with no file behind it, and a file with only the header line are
        // each expected to be rejected.
        add("Sin archivo", File(folder.root, "no-existe.m3u").path)
        add("Sin respuesta", "${backend.url}/archivos/no-existe.m3u")
        add("Vacia", File(folder.root, "vacia.m3u").apply { writeText("#EXTM3U\n") }.path)
        add("Buena", mixedList("buena.m3u").path)
        // Exact list equality proves that only the valid list was stored.
        compose.waitUntil(20_000) { compose.waitForIdle(); playlists().map { it.name } == listOf("Buena") }
        waitText("Buena")
        assertTrue(!shown("Sin archivo") && !shown("Sin respuesta") && !shown("Vacia"))
    }
}
