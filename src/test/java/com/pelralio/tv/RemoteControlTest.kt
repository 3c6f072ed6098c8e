package com.pelralio.tv

import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteControlService
import com.pelralio.tv.data.WifiRemoteServer
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 15: commands sent by a phone over the network to RemoteControlService's server are carried out. */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTest : AppTest() {

    private fun send(command: String): String {
        val connection = URL("http://127.0.0.1:${WifiRemoteServer.PORT}/command?cmd=$command").openConnection() as HttpURLConnection
        return connection.inputStream.bufferedReader().readText()
    }

    @Test
    fun commandsFromThePhoneAreCarriedOut() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        operator("radios", JSONObject().put("radios", JSONArray().put(
            JSONObject().put("id", 1).put("uuid", "r1").put("nombre", "Radio Centro").put("url_stream", "http://127.0.0.1:1/radio.mp3")
        )))
        val service = Robolectric.buildService(RemoteControlService::class.java).create()
        try {
            launch()
            waitText("TV en Vivo")

            assertEquals("OK", send("GOTO_CINE"))
            waitText("Pelicula Uno")

            send("PLAY_TV:2")
            waitPlaying("http://127.0.0.1:1/live/user/pass/2.m3u8")

            send("GOTO_RADIO")
            waitText("Radio Centro")

            send("HOME")
            waitText("Guía EPG")

            send("EXIT")
            compose.waitUntil(5_000) { var finishing = false; scenario!!.onActivity { finishing = it.isFinishing }; finishing }
        } finally {
            service.destroy()
        }
        assertThrows(ConnectException::class.java) { send("HOME") }
    }
}
