package com.pelralio.tv

import android.media.AudioManager
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteControlService
import com.pelralio.tv.data.WifiRemoteServer
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Commands a phone sends over the network to RemoteControlService's server are carried out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-normal")
class RemoteControlTest : AppTest() {
    private var service: ServiceController<RemoteControlService>? = null

    /** The host's part: Android creates the service MainActivity starts (Robolectric only records the start). */
    @Before
    fun createService() {
        service = Robolectric.buildService(RemoteControlService::class.java).create()
    }

    /** Destroying the service stops the server, so its port is free for the next test and class. */
    @After
    fun destroyService() {
        service?.destroy()
        service = null
    }

    private fun send(command: String, post: Boolean = false): Int {
        // A GET carries the command in the cmd query. A POST sends it as the request body.
        val query = if (post) "" else "?cmd=$command"
        val connection = URL("http://127.0.0.1:${WifiRemoteServer.PORT}/command$query").openConnection() as HttpURLConnection
        if (post) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(command.toByteArray()) }
        }
        // Reading responseCode sends the request; the connection is closed right after.
        return connection.responseCode.also { connection.disconnect() }
    }

    @Test
    fun commandsFromThePhoneNavigatePlayAndChangeTheVolume() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        operator("radios", JSONObject().put("radios", JSONArray().put(station(1, "Radio Centro", "Quito")).put(station(2, "Onda Sur", "Cuenca"))))
        launch()
        waitText("TV en Vivo")

        assertEquals(200, send("GOTO_CINE"))
        waitText("Pelicula Uno")
        send("PLAY_TV:2")
        waitPlaying(DOS_URL)
        send("PLAY_CINE:1")
        waitPlaying("http://127.0.0.1:1/movie/user/pass/10.mp4")
        send("HOME", post = true)
        waitText("Canales en directo")
        send("GOTO_TV") // the last live channel watched
        waitPlaying(DOS_URL)

        send("GOTO_RADIO")
        waitText("Onda Sur")
        // Commands are accepted in lower case too.
        send("play_radio:2")
        compose.waitUntil(10_000) { compose.waitForIdle(); radioUri() == "http://127.0.0.1:1/radio/2.mp3" }

        // The commands adjust the application context's audio service (Robolectric starts it at 0, where raising does nothing).
        val audio = context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        send("VOL_UP")
        // Each volume command moves the music stream one step: 5 to 6 and back to 5.
        compose.waitUntil(5_000) { compose.waitForIdle(); audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6 }
        send("VOL_DOWN")
        compose.waitUntil(5_000) { compose.waitForIdle(); audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5 }

        // A POST with an empty body is rejected with 400.
        assertEquals(400, send("", post = true))
        send("EXIT")
        // EXIT must finish the activity.
        compose.waitUntil(5_000) { var finishing = false; scenario!!.onActivity { finishing = it.isFinishing }; finishing }

        // Destroyed here to check the port closes. @After then finds the controller null.
        destroyService()
        // The listening socket goes once its accept thread wakes up, so a request may still land just after stop.
        compose.waitUntil(5_000) { runCatching { send("HOME") }.exceptionOrNull() is ConnectException }
    }
}
