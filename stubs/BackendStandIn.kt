// STAND-IN: a plain replacement for the operator's backend (device registration and status,
// radios, ad events, app version), which commands devices and serves ads and so is not rebuilt.
// It runs on a loopback port for the start and the tests; the app reaches it through the
// "pelralio.backend" system property (data/BackendUrl.kt). Nothing here activates a device by
// itself: only an operator call (POST /operador/..., used by tests) changes a device.
package com.pelralio.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val filesDir: File? = null) {
    /** Devices by uuid_instalacion; each holds the fields of a status answer. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    /** What each device last reported (actividad, detalle_actividad), by uuid. */
    val activities = ConcurrentHashMap<String, JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    /** HTTP codes the event path answers, one per request, before it takes events again (tests). */
    val eventFailures = ConcurrentLinkedQueue<Int>()
    val eventRequests = AtomicInteger()
    var radios = JSONArray()
    var appVersion = JSONObject().put("version", "1.0.0").put("url", "").put("notas", "")
    private var server: HttpServer? = null
    private var nextCode = 100000 + (System.nanoTime() % 800000).toInt()

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): BackendStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isNotBlank() && body.trimStart().startsWith("{")) JSONObject(body) else JSONObject()
        when {
            path == "/api/iptv/dispositivos/registrar" -> reply(ex, status(register(json.optString("uuid_instalacion"))))
            path == "/api/publicidad/dispositivo/estado" -> {
                val uuid = json.optString("uuid_instalacion")
                val device = devices[uuid]
                if (device == null) {
                    reply(ex, JSONObject().put("exito", false).put("mensaje", "Dispositivo no registrado"))
                } else {
                    activities[uuid] = JSONObject()
                        .put("actividad", json.optString("actividad"))
                        .put("detalle_actividad", json.optString("detalle_actividad"))
                    reply(ex, status(device))
                }
            }
            path.startsWith("/api/iptv/radios/") -> reply(ex, JSONObject().put("exito", true).put("radios", radios))
            path == "/api/publicidad/evento" -> {
                eventRequests.incrementAndGet()
                val failure = eventFailures.poll()
                if (failure != null) sendBytes(ex, failure, ByteArray(0))
                else {
                    events.add(json)
                    reply(ex, JSONObject().put("exito", true))
                }
            }
            path == "/api/iptv/app/version" -> reply(ex, JSONObject(appVersion.toString()).put("exito", true))
            path.startsWith("/archivos/") && filesDir != null -> {
                val file = File(filesDir, path.removePrefix("/archivos/"))
                if (file.isFile) sendBytes(ex, 200, file.readBytes()) else sendBytes(ex, 404, ByteArray(0))
            }
            path.startsWith("/operador/") -> reply(ex, operator(path.removePrefix("/operador/"), json))
            else -> sendBytes(ex, 404, ByteArray(0))
        }
    }

    /** A new device gets an activation code and waits to be configured. */
    @Synchronized
    private fun register(uuid: String): JSONObject = devices.getOrPut(uuid) {
        JSONObject()
            .put("uuid", uuid)
            .put("codigo_activacion", (nextCode++).toString())
            .put("estado", "esperando_configuracion")
            .put("url", "")
            .put("nombre", "")
            .put("mensaje", "")
            .put("plan", "")
            .put("intervalo_reporte", 10)
            .put("version_estado", 1)
    }

    private fun status(device: JSONObject): JSONObject = JSONObject(device.toString()).put("exito", true)

    /**
     * Operator calls: `dispositivo` (JSON with uuid, registering it if new, or codigo_activacion,
     * plus the fields to set; version_estado grows on each change), `radios` ({"radios": [...]}), `version` (version, url,
     * notas), `eventos` (lists the ad events received) and `dispositivos` (lists the devices).
     */
    @Synchronized
    private fun operator(action: String, json: JSONObject): JSONObject = when (action) {
        "dispositivo" -> {
            val uuid = json.optString("uuid")
            val device = if (uuid.isNotEmpty()) register(uuid)
                else devices.values.firstOrNull { it.optString("codigo_activacion") == json.optString("codigo_activacion") }
            if (device == null) {
                JSONObject().put("exito", false).put("mensaje", "Dispositivo no encontrado")
            } else {
                for (key in json.keys()) if (key != "uuid" && key != "codigo_activacion") device.put(key, json.get(key))
                device.put("version_estado", device.optInt("version_estado") + 1)
                status(device)
            }
        }
        "radios" -> {
            radios = json.optJSONArray("radios") ?: JSONArray()
            JSONObject().put("exito", true)
        }
        "version" -> {
            appVersion = json
            JSONObject().put("exito", true)
        }
        "eventos" -> JSONObject().put("exito", true).put("eventos", JSONArray(events))
        "dispositivos" -> JSONObject().put("exito", true)
            .put("dispositivos", JSONArray(devices.values.map { JSONObject(it.toString()) }))
            .put("actividades", JSONObject(activities as Map<*, *>))
        else -> JSONObject().put("exito", false).put("mensaje", "Acción desconocida")
    }

    private fun reply(ex: HttpExchange, json: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendBytes(ex, 200, json.toString().toByteArray())
    }

    private fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
