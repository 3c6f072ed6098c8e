package com.pelralio.tv

import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteControlService
import com.pelralio.tv.ui.radio.RadioPlaybackService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16: MainActivity's picture-in-picture, finishing and background rules. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AppTest() {

    @Test
    fun pictureInPictureOnlyWhilePlayingAndDismissedWindowStopsServices() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        launch()
        waitText("TV en Vivo")
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario!!.onActivity { assertFalse(it.isInPictureInPictureMode) }

        click("TV en Vivo")
        compose.waitUntil(15_000) { MainActivity.isPlayerActive }
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario!!.onActivity { assertTrue(it.isInPictureInPictureMode) }

        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedService
            assertEquals(RemoteControlService::class.java.name, started.component!!.className)
            activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        }
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        scenario!!.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }
        compose.waitUntil(5_000) { var done = false; scenario!!.onActivity { done = it.isFinishing }; done }
        scenario!!.onActivity {
            assertEquals(RemoteControlService::class.java.name, shadowOf(it).nextStoppedService.component!!.className)
        }
        assertFalse(MainActivity.isPlayerActive)
    }

    @Test
    fun finishingInRemoteModeClearsTheDownloadedLists() {
        sampleList("remota.m3u")
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "activo").put("url", "${backend.url}/archivos/remota.m3u"))
        launch()
        waitText("TV en Vivo")
        scenario!!.onActivity { it.finish() }
        scenario!!.close()
        compose.waitUntil(10_000) { runBlocking { DataRepository(context).getAllPlaylistsSync() }.isEmpty() }
    }

    @Test
    fun radioKeepsPlayingInTheBackgroundOnPhones() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        operator("radios", JSONObject().put("radios", org.json.JSONArray().put(
            JSONObject().put("id", 1).put("uuid", "r1").put("nombre", "Radio Centro").put("url_stream", "http://127.0.0.1:1/radio.mp3")
        )))
        launch()
        click("Radio Online")
        click("Radio Centro")
        compose.waitUntil(10_000) { com.pelralio.tv.ui.radio.RadioPlayerManager.currentRadio != null }
        scenario!!.onActivity { activity ->
            while (shadowOf(activity).nextStartedService != null) Unit
            com.pelralio.tv.ui.radio.RadioPlayerManager.isPlaying = true
        }
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        scenario!!.onActivity { activity ->
            val intent: Intent = shadowOf(activity).nextStartedService
            assertEquals(RadioPlaybackService::class.java.name, intent.component!!.className)
            assertEquals("com.pelralio.tv.ACTION_ENTER_BACKGROUND", intent.action)
        }
        com.pelralio.tv.ui.radio.RadioPlayerManager.release(context)
    }
}
