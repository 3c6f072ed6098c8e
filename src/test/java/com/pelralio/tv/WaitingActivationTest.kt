package com.pelralio.tv

import com.pelralio.tv.data.DataRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A device waits with its code shown until the operator activates it. */
@RunWith(RobolectricTestRunner::class)
class WaitingActivationTest : AppTest() {
    /**
     * Built on first use, so only the test that adds a playlist creates it.
     */
    private val repository by lazy { DataRepository(context) }

    /** A new device registers at start and waits; returns its code. */
    private fun waitWithCode(): String {
        launch()
        waitText("Esperando activación")
        // getValue throws if this uuid never registered, failing the test before any code is
        // awaited.
        val code = backend.devices.getValue(uuid).getString("codigo_activacion")
        waitText(code)
        return code
    }

    /** The operator's change, then some seconds of the device's status checks. */
    private fun operatorSets(fields: JSONObject) {
        operator("dispositivo", fields.put("uuid", uuid))
        // Six seconds of main-looper time let queued status checks run and pick up the change,
        // which also raises version_estado.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
    }

    @Test
    fun operatorActivationBringsTheDeviceHomeWithItsListStoredOnce() {
        waitWithCode()
        operatorSets(JSONObject().put("plan", "Plan Familiar").put("mensaje", "Pendiente del primer pago"))
        waitText("Plan: Plan Familiar")
        waitText("Pendiente del primer pago")

        operatorActivates()
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        waitText(StartupRoutingTest.HOME_TEXT)
        compose.waitForIdle()
        assertOperatorListStored()
        assertEquals("activo", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun checkNowShowsTheBackendsAnswerAndItsErrors() {
        waitWithCode()
        operator("dispositivo", JSONObject().put("uuid", uuid).put("mensaje", "Se configurará hoy").put("plan", "Plan Básico"))
        click("Verificar ahora")
        waitText("Se configurará hoy")
        waitText("Plan: Plan Básico")
        // The toast is polled for up to 10 seconds, since the check answers asynchronously.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "El dispositivo aún está esperando configuración." }

        // With the server stopped, the next check fails, yet the waiting screen must stay shown.
        backend.stop()
        click("Verificar ahora")
        waitText("No se pudo conectar con el servidor")
        assertTrue(shown("Esperando activación"))
    }

    @Test
    fun clearAndReconfigureDropsListsAndActivation() {
        waitWithCode()
        runBlocking { repository.addPlaylist("Mi lista", sampleList().path) }
        click("Borrar datos y reconfigurar")
        assertReconfigured()
    }
}
