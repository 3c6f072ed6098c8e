/*
 * Tests online radio from Home: searching for a station, playing it, its media notification,
 * stopping it, the volume buttons, and the empty state. The top-level helpers are shared with
 * other test classes. station builds one backend radio record, radioUri reads the stream the
 * player was given, and nextRadioServiceIntent pulls recorded service starts. Robolectric only
 * records a service start, so the test builds RadioPlaybackService itself and feeds it the
 * recorded intents one by one, with rising start ids.
 */
package com.pelralio.tv

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.media3.common.Player
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.ui.radio.RadioPlaybackService
import com.pelralio.tv.ui.radio.RadioPlayerManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

fun station(id: Int, nombre: String, ubicacion: String): JSONObject = JSONObject().put("id", id).put("uuid", "radio-$id")
    .put("nombre", nombre).put("url_stream", "http://127.0.0.1:1/radio/$id.mp3").put("logo", "")
    .put("ubicacion", ubicacion).put("estado", "activo")

/** The stream the radio player was handed for the station on air, if any. */
fun AppTest.radioUri(): String? = RadioPlayerManager.currentRadio?.let {
    // Returns null while no station is on air, or while the player holds no media item.
    RadioPlayerManager.getPlayer(context).currentMediaItem?.localConfiguration?.uri?.toString()
}

/** The next service start the app asked Android for with this action (Robolectric records them; the test is the host). */
fun AppTest.nextRadioServiceIntent(action: String): Intent {
    val app = shadowOf(context as Application)
    // Each loop pass consumes one recorded start. Starts for other components or other actions are
    // dropped, and the helper throws once the queue is empty.
    while (true) {
        val intent = app.nextStartedService ?: throw AssertionError("no $action sent to RadioPlaybackService")
        if (intent.component?.className == RadioPlaybackService::class.java.name && intent.action == action) return intent
    }
}

/** Online radio from Home, with the stations the backend holds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class RadioTest : AppTest() {

    private fun openRadio() {
        // A saved list makes startup go straight to Home, which holds the "Radio Online" entry.
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        launch()
        click("Radio Online")
    }

    @Test
    fun searchedStationPlaysWithItsNotificationAndStops() {
        // Two stations in different cities, so a search can tell them apart.
        operator("radios", JSONObject().put("radios", JSONArray().put(station(1, "Radio Centro", "Quito")).put(station(2, "Onda Sur", "Cuenca"))))
        openRadio()
        waitText("Onda Sur")
        // Lowercase "quito" matches neither station's name, only Radio Centro's location. Onda Sur
        // disappearing therefore shows that search covers the location and ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("quito")
        waitGone("Onda Sur")
        click("Radio Centro")
        compose.waitUntil(10_000) { radioUri() == "http://127.0.0.1:1/radio/1.mp3" }
        waitText("Reconectando automáticamente")

        // The host's part: Android starts the service the app asked for.
        val service = Robolectric.buildService(RadioPlaybackService::class.java, nextRadioServiceIntent(RadioPlaybackService.ACTION_START))
            .create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The radio notification is looked up by id 1001. Reading it through a function gets the
        // current notification after each update.
        fun notification() = notifications.getNotification(1001)
        assertEquals("Radio Centro", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Quito", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // While playing, the first action offers to pause.
        assertEquals("Pausar", notification().actions[0].title)

        compose.onNodeWithContentDescription("Detener").performClick()
        // The stop button's request reaches the service only through this replayed intent, which
        // carries start id 2.
        service.withIntent(nextRadioServiceIntent(RadioPlaybackService.ACTION_PLAY_PAUSE)).startCommand(0, 2)
        assertFalse(RadioPlayerManager.isPlaying)
        assertEquals("Reproducir", notification().actions[0].title)
        // The retries of the stream's error end with the stop: the player is not prepared again.
        var prepared = 0
        // Each move into STATE_BUFFERING is counted as the player being prepared again.
        RadioPlayerManager.getPlayer(context).addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_BUFFERING) prepared++ }
        })
        // Advances the main looper five seconds, one second at a time. The real sleeps give the
        // player's own threads time to act.
        repeat(5) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Thread.sleep(200) }
        assertEquals(0, prepared)

        // Replacing the text drops "quito". No station matches "jazz".
        compose.onNode(hasSetTextAction()).performTextReplacement("jazz")
        waitText("No se encontraron emisoras")
        // Destroys the service this test built.
        service.destroy()
    }

    @Test
    fun volumeButtonsStepTheMusicVolume() {
        openRadio()
        waitText("No hay emisoras disponibles")
        // The screen adjusts the activity's audio service; Robolectric starts it at 0, where raising does nothing.
        scenario!!.onActivity { it.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0) }
        // From 5, one step up and one step down give 40% and 33%, which are 6 and 5 out of 15.
        compose.onNodeWithContentDescription("Subir Volumen").performClick()
        waitText("Volumen 40%")
        compose.onNodeWithContentDescription("Bajar Volumen").performClick()
        waitText("Volumen 33%")
    }

    @Test
    fun noStationsFromTheBackendShowsTheEmptyText() {
        // No radios have been set on the backend for this test, so the list comes back empty.
        openRadio()
        waitText("No hay emisoras disponibles")
    }
}
