/*
 * Checks MediaIdentityHelper's keys in their order of preference. A live channel uses a trimmed
 * tvg-id, then its name and group normalized, then its name and its URL without the query, then a
 * hash. A movie uses the id in its URL path, then name, year and group, then name and group, then
 * name and URL without the query.
 */
package com.pelralio.tv

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.MediaIdentityHelper.getChannelKey
import com.pelralio.tv.data.MediaIdentityHelper.getMovieKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The identity keys favorites are stored and found again under. */
class MediaIdentityHelperTest {
    private fun ch(name: String, group: String, url: String, tvgId: String? = null) = Channel(1, name, url, group, null, tvgId)

    @Test
    fun liveKeyIsTvgIdThenNormalizedNameAndGroupThenNameAndUrlWithoutQuery() {
        assertEquals("tvgid_cnn.us", getChannelKey(ch("CNN", "News", "http://a/1", " cnn.us ")))
        // A blank tvg-id falls through; "  Acción  HD! " normalizes to "accion hd" and "Películas"
        // to "peliculas".
        assertEquals("namegroup_accion hd_peliculas", getChannelKey(ch("  Acción  HD! ", "Películas", "http://a/1", " ")))
        // Group "Otros" gets no name-and-group key; the name is lowercased and the query dropped,
        // so a changing token keeps the same key.
        assertEquals(getChannelKey(ch("Uno", "Otros", "http://a/1?token=1")), getChannelKey(ch("uno", "Otros", "http://a/1?token=2")))
        assertNotEquals(getChannelKey(ch("Uno", "Otros", "http://a/1")), getChannelKey(ch("Uno", "Otros", "http://a/2")))
        assertTrue(getChannelKey(ch("Uno", "Otros", "http://a/1")).startsWith("nameurl_uno_"))
        // A name made only of punctuation normalizes to nothing, so a hash key is used.
        assertTrue(getChannelKey(ch("¡¡!!", "Otros", "http://a/1")).startsWith("hash_"))
    }

    @Test
    fun movieKeyIsXtreamIdThenNameYearAndGroupThenNameAndUrl() {
        assertEquals("movieid_10", getMovieKey(ch("Matrix", "Accion", "http://h/movie/u/p/10.mp4?token=1")))
        // The id also comes from a /series/ URL, whatever the name and group are.
        assertEquals("movieid_20", getMovieKey(ch("Otro nombre", "Dramas", "http://h/series/u/p/20.mkv")))
        assertEquals("movieyear_blade runner 2049 2017_2017_ciencia ficcion",
            getMovieKey(ch("Blade Runner 2049 (2017)", "Ciencia Ficción", "http://h/vod/a.mp4")))
        assertEquals("moviegroup_matrix_accion", getMovieKey(ch("Matrix", "Acción", "http://h/vod/a.mp4")))
        // Group "Otros" again falls to the name-and-URL key, with the query ignored.
        assertEquals(getMovieKey(ch("Matrix", "Otros", "http://h/vod/a.mp4?t=1")), getMovieKey(ch("Matrix", "Otros", "http://h/vod/a.mp4")))
        assertTrue(getMovieKey(ch("Matrix", "Otros", "http://h/vod/a.mp4")).startsWith("movieurl_matrix_"))
    }
}
