/*
 * Parses inline M3U text with M3UParser under playlist id 7 and checks each channel's name, group,
 * tvg-id, logo, URL and type. It also calls ChannelClassifier.getChannelType directly to pin the
 * order of its rules. Path markers such as /live/, /movie/ and /series/ decide first, then file
 * extensions, and the group name chooses between movie and series only for file links.
 */
package com.pelralio.tv

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.ChannelClassifier
import com.pelralio.tv.data.ChannelType
import com.pelralio.tv.data.M3UParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The M3U parser and the classifier rules that decide each channel's name, group and type. */
class M3UParserTest {

    private fun parse(text: String) = M3UParser.parse(7, text.byteInputStream())

    @Test
    fun entriesTakeTheirAttributesAndNoneLeakIntoTheNext() {
        val channels = parse(
            """
            #EXTM3U
            http://h/sin-extinf.ts
            #EXTINF:-1 tvg-id="uno.ar" tvg-logo="http://h/uno.png" tvg-name="Uno, HD" group-title="Noticias",Canal Uno
            #EXTVLCOPT:http-user-agent=VLC

            http://h/live/u/p/1.ts
            #EXTINF:-1,
            #EXTINF:-1 group-title="Deportes",
            http://h/2.m3u8
            #EXTINF:0,Canal Tres
            http://h/3.m3u8
            """.trimIndent()
        )
        // The URL before any #EXTINF is dropped, an #EXTINF followed by another #EXTINF gives way
        // to the second, an empty name becomes "Canal Sin Nombre", the comma inside the quoted
        // tvg-name does not split the name, and #EXTVLCOPT and blank lines before a URL are
        // skipped.
        assertEquals(listOf("Canal Uno", "Canal Sin Nombre", "Canal Tres"), channels.map { it.name })
        // An entry without group-title gets "Otros".
        assertEquals(listOf("Noticias", "Deportes", "Otros"), channels.map { it.groupName })
        // Canal Uno's attributes do not carry over to the entries after it.
        assertEquals(listOf("uno.ar", null, null), channels.map { it.tvgId })
        assertEquals(listOf("http://h/uno.png", null, null), channels.map { it.logoUrl })
        assertEquals(listOf("http://h/live/u/p/1.ts", "http://h/2.m3u8", "http://h/3.m3u8"), channels.map { it.url })
        assertEquals(setOf(7), channels.map { it.playlistId }.toSet())
        assertEquals(emptyList<Channel>(), parse(""))
    }

    @Test
    fun pathMarkersDecideTheTypeBeforeFileExtensions() {
        val channels = parse(
            """
            #EXTINF:-1 group-title="Series",En vivo
            http://h/live/u/p/1.mp4
            #EXTINF:-1 group-title="Noticias",Pelicula
            http://h/movie/u/p/2.m3u8
            #EXTINF:-1 group-title="Accion",Pelicula Dos
            http://h/movies/3.ts
            #EXTINF:-1 group-title="Peliculas",Episodio
            http://h/series/u/p/4.ts
            #EXTINF:-1 group-title="Peliculas",Otro Episodio
            http://h/serie/5
            #EXTINF:-1 group-title="Series",Canal
            http://h/play/6.mkv
            """.trimIndent()
        )
        // /live/ beats .mp4 and a Series group; /movie/ and /movies/ beat .m3u8 and .ts; /series/
        // and /serie/ beat a Peliculas group; /play/ gives live even with .mkv and a Series group.
        assertEquals(
            listOf("LIVE", "MOVIE", "MOVIE", "SERIES", "SERIES", "LIVE"),
            channels.map { it.type }
        )
    }

    @Test
    fun fileLinksAreMoviesUnlessTheirGroupNamesEpisodes() {
        fun type(url: String, group: String) = ChannelClassifier.getChannelType(Channel(1, "x", url, group, null, null))
        assertEquals(ChannelType.MOVIE, type("http://h/a.MP4", "Accion"))
        // The extension is read before the query, so ".m3u8" in the query does not count, and
        // upper-case extensions still match.
        assertEquals(ChannelType.MOVIE, type("http://h/a.mkv?token=1&f=.m3u8", "Estrenos"))
        listOf("Series Latinas", "TV Shows", "Season 2", "Telenovelas", "Novelas turcas", "All Episodes").forEach {
            // Group words for series, shows, seasons, novelas or episodes turn a file link into a
            // series.
            assertEquals(it, ChannelType.SERIES, type("http://h/a.avi", it))
        }
        // Any other link is a live channel, whatever its group says.
        listOf("http://h/a.m3u8", "http://h/a.ts", "udp://239.0.0.1:1234", "rtmp://h/app/mp4", "http://h/a.mp4.m3u8").forEach {
            assertEquals(it, ChannelType.LIVE, type(it, "Series"))
        }
    }
}
