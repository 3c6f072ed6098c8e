/*
 * Runs the whole app once with no assertions. The backend server is started and the app pointed at
 * it, then the service and activity run for a set time. After that, the screen's semantics tree is
 * printed and the screen is captured. The test fails only if a step throws or a wait times out.
 */
package com.pelralio.tv

import android.content.Context
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelralio.tv.data.RemoteControlService
import com.pelralio.tv.stubs.BackendStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in on loopback, the host's part (RemoteControlService
 * created as Android would), MainActivity launched; after some seconds (-Dstart.seconds, 10 by
 * default) it prints the texts on the screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // start.port selects the server's port; "0" is passed when the property is unset.
        val backend = BackendStandIn(File("target")).start(System.getProperty("start.port", "0").toInt())
        // Set before the service and activity are created, so both see this backend URL from their
        // start.
        System.setProperty("pelralio.backend", backend.url)
        println("Backend stand-in: ${backend.url}")
        // A device has its own ANDROID_ID; the app derives its installation uuid from it.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f")
        val service = Robolectric.buildService(RemoteControlService::class.java).create()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // With the default of 10, runMs is 10 000. The waitUntil timeout adds 60 s, so it cannot
        // expire before the clock passes end.
        val runMs = System.getProperty("start.seconds", "10").toLong() * 1000
        val end = System.currentTimeMillis() + runMs
        compose.waitUntil(runMs + 60_000) { System.currentTimeMillis() > end }

        val texts = mutableListOf<String>()
        // Depth-first over the unmerged tree: plain text as is, editable text in brackets and
        // content descriptions in parentheses.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add("[${it.text}]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts.add("($it)") }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("---- On the screen ----")
        texts.forEach { println(it) }
        val shot = File("target/start-screen.png")
        shot.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${shot.absolutePath}")
        // Torn down in the reverse order of start.
        scenario.close()
        service.destroy()
        backend.stop()
    }
}
