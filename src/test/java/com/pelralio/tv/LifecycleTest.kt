/*
 * Drives MainActivity through its lifecycle under Robolectric. Leaving the app enters
 * picture-in-picture only while the player is active, and a dismissed picture-in-picture window
 * finishes the activity and stops RemoteControlService. Finishing in remote mode deletes the
 * downloaded lists. A radio station that leaves the screen moves to RadioPlaybackService on a
 * phone, or is released on a device with the leanback feature. MainActivity.triggerResetToHome
 * returns to the dashboard. State is read through fields on MainActivity and RadioPlayerManager.
 */
package com.pelralio.tv

import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteControlService
import kotlinx.coroutines.runBlocking
import com.pelralio.tv.ui.radio.RadioPlaybackService
import com.pelralio.tv.ui.radio.RadioPlayerManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity's picture-in-picture, finishing and background rules. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AppTest() {

    @Test
    fun pictureInPictureOnlyWhilePlayingAndDismissedWindowStopsServices() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        launch()
        waitText("Mi lista") // the tiles act once the list is loaded
        // Simulates the user leaving, as with the Home button, while nothing plays: no
        // picture-in-picture.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario!!.onActivity { assertFalse(it.isInPictureInPictureMode) }

        click("TV en Vivo")
        // Waits on the player flag rather than on the stream, since nothing really plays under
        // test.
        compose.waitUntil(15_000) { MainActivity.isPlayerActive }
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario!!.onActivity { assertTrue(it.isInPictureInPictureMode) }

        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedService
            // The first service the activity started must be RemoteControlService.
            assertEquals(RemoteControlService::class.java.name, started.component!!.className)
            // Robolectric does not call this by itself, so the test reports the entry into
            // picture-in-picture.
            activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        }
        // Stopping the activity and then reporting that picture-in-picture ended is what a
        // dismissed window looks like, and it must finish the activity.
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        scenario!!.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }
        // onActivity runs its block before returning, so `done` is set before it is read.
        compose.waitUntil(5_000) { var done = false; scenario!!.onActivity { done = it.isFinishing }; done }
        scenario!!.onActivity {
            assertEquals(RemoteControlService::class.java.name, shadowOf(it).nextStoppedService.component!!.className)
        }
        assertFalse(MainActivity.isPlayerActive)
    }

    @Test
    fun finishingInRemoteModeClearsTheDownloadedLists() {
        sampleList("remota.m3u")
        // Registers this device as active, with a list served by the test backend, so the app
        // starts in remote mode with that list.
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "activo").put("url", "${backend.url}/archivos/remota.m3u"))
        launch()
        waitText("TV en Vivo")
        scenario!!.onActivity { it.finish() }
        scenario!!.close()
        // Deletion happens after the close, so the database is polled until no list remains.
        compose.waitUntil(10_000) { runBlocking { DataRepository(context).getAllPlaylistsSync() }.isEmpty() }
    }

    /** Home -> Radio Online -> a station on air, then the app leaves the screen (Home button). */
    private fun leaveWhileRadioPlays() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        // A single station, served by the test backend.
        operator("radios", JSONObject().put("radios", JSONArray().put(station(1, "Radio Centro", "Quito"))))
        launch()
        click("Radio Online")
        click("Radio Centro")
        // The player can't sound the stream under this host: once its error is handled, the
        // manager is told it plays, as its listener is on a device.
        compose.waitUntil(10_000) { compose.waitForIdle(); RadioPlayerManager.errorMessage != null }
        RadioPlayerManager.isPlaying = true
        // Stops the activity, as the Home button does.
        scenario!!.moveToState(Lifecycle.State.CREATED)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-normal")
    fun radioGoesOnInTheBackgroundServiceOnAPhone() {
        leaveWhileRadioPlays()
        // On a phone-sized screen without leanback, leaving hands the station to
        // RadioPlaybackService with ACTION_ENTER_BACKGROUND and the station's stream URI.
        nextRadioServiceIntent(RadioPlaybackService.ACTION_ENTER_BACKGROUND)
        assertEquals("http://127.0.0.1:1/radio/1.mp3", radioUri())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-normal")
    fun radioIsReleasedWhenATvLeavesTheScreen() {
        // The leanback feature marks the device as a TV, where leaving the screen releases the
        // radio.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        leaveWhileRadioPlays()
        assertNull(RadioPlayerManager.currentRadio)
        assertFalse(RadioPlayerManager.isPlaying)
    }

    @Test
    fun resetToHomeSignalPopsBackToTheRoot() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        launch()
        waitText("Mi lista")
        click("Películas")
        waitText("Pelicula Uno")
        // Fired from outside the UI, it pops the Películas screen back to the dashboard.
        MainActivity.triggerResetToHome()
        waitGone("Pelicula Uno")
        waitText("TV en Vivo")
    }
}
