package com.pelralio.tv.ui.settings

import android.content.Context
import android.net.ConnectivityManager

import com.pelralio.tv.data.backendUrl

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Makes one real request to the backend and describes the outcome in Spanish. Any HTTP answer,
 * even an error status, proves the server is reachable; only a failed request counts as no
 * connection, told apart by whether the device has a network at all.
 */
internal suspend fun testInternetConnection(context: Context): String = withContext(Dispatchers.IO) {
    // This client is separate from any other, so these 10-second connect and read limits apply
    // only to the test.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    val request = Request.Builder()
        .url(backendUrl("https://backend.example/api/iptv/app/version"))
        .get()
        .build()
    // Timing starts before execute, so the reported time includes connecting, not just the
    // server's reply.
    val start = System.currentTimeMillis()
    try {
        // use closes the response and its body on both branches.
        client.newCall(request).execute().use { response ->
            val elapsed = System.currentTimeMillis() - start
            if (response.isSuccessful) {
                "Conexión exitosa: el servidor respondió en $elapsed ms."
            } else {
                "Hay conexión a internet, pero el servidor respondió con error ${response.code}."
            }
        }
    } catch (e: Exception) {
        // A missing service casts to null and counts the same as no active network.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivity?.activeNetwork == null) {
            "Sin conexión a internet. Revise la red del dispositivo."
        } else {
            "No se pudo conectar con el servidor: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
