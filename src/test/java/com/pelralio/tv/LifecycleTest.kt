package com.pelralio.tv

import androidx.test.platform.app.InstrumentationRegistry
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteControlService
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
}
