/*
 * Posts a JSON event report to the backend on the IO dispatcher and tries at most three times. A
 * 2xx response ends the loop. A 4xx response, or any code outside 400..599, stops it at once. Each
 * 5xx response and each IOException is retried after a pause that grows with the attempt number.
 * Failures are only logged, and the caller gets no result.
 */
package com.pelralio.tv.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Envía el reporte del evento al backend
 * con políticas de reintentos según el tipo de error HTTP.
 */
internal suspend fun PublicidadController.sendEventReport(json: JSONObject) = withContext(Dispatchers.IO) {
    try {
        val maxRetries = 3
        var attempt = 0
        var success = false
        // The body and request are built once, so the same request is sent on every attempt.
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val req = Request.Builder()
            .url(backendUrl("https://backend.example/api/publicidad/evento"))
            .post(body)
            .build()
        
        // The loop stops at the first success or after the third attempt, and using up all
        // attempts logs nothing more.
        while (!success && attempt < maxRetries) {
            attempt++
            try {
                client.newCall(req).execute().use { res ->
                    if (res.isSuccessful) {
                        success = true
                    } else {
                        val code = res.code
                        if (code in 400..499) {
                            // Error 4xx: No tiene caso reintentar si el payload es incorrecto o no hay autorización
                            android.util.Log.e("PublicidadController", "Error cliente al reportar evento ($code), descartando reintentos.")
                            // This return leaves the whole function, not just the use block.
                            return@withContext
                        } else if (code in 500..599) {
                            // Error 5xx: reintentar
                            android.util.Log.w("PublicidadController", "Error del servidor al reportar evento ($code), reintentando... (intento $attempt)")
                            if (attempt < maxRetries) {
                                // The wait grows in steps: 2000 ms after attempt 1 and 4000 ms
                                // after attempt 2, with no wait after the last attempt.
                                delay(2000L * attempt)
                            }
                        } else {
                            // Otro código: lo registramos y salimos
                            android.util.Log.e("PublicidadController", "Error de respuesta HTTP no exitoso ($code), descartando reintentos.")
                            return@withContext
                        }
                    }
                }
            } catch (e: IOException) {
                // Problema de red, timeout, etc. Reintentar.
                android.util.Log.w("PublicidadController", "Fallo de conexión al reportar evento (intento $attempt): ${e.message}")
                if (attempt < maxRetries) {
                    // Network failures follow the same schedule as server errors.
                    delay(2000L * attempt)
                }
            }
        }
    } catch (e: Exception) {
        // Any exception other than IOException, including one from building the request, ends all
        // attempts here.
        android.util.Log.e("PublicidadController", "Excepción inesperada al reportar evento: ${e.message}")
        e.printStackTrace()
    }
}
