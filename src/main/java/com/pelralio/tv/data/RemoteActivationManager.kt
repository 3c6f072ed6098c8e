/*
 * Identifies this installation, registers it with a backend and checks its activation status,
 * keeping what the server returns in the "iptv_settings" preferences. getUuid works out a stable
 * id once and caches it, so every request sends the same value. registerOrCheckStatus posts facts
 * about the device, and checkStatus posts the stored id and code with an activity label. Both
 * parse the same JSON reply into an ActivationResult and persist it through saveRemoteConfig only
 * when the reply carries an activation code. Each network method moves to Dispatchers.IO and
 * blocks there on OkHttp's execute.
 */
package com.pelralio.tv.data

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One OkHttpClient and one preferences handle live for the whole instance; separate instances
 * share state only through the preferences file, so one sees what another saved.
 */
class RemoteActivationManager(private val context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
    /**
     * Each manager builds its own client, so each has its own connection pool.
     */
    private val client = OkHttpClient()

    companion object {
        private const val REGISTRATION_URL = "https://backend.example/api/iptv/dispositivos/registrar"
        private const val STATUS_URL = "https://backend.example/api/publicidad/dispositivo/estado"
        // Used as the body type for both POST endpoints.
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        // Preference keys; the getters below read them back as "" when unset.
        const val KEY_MODE = "modo_configuracion"
        const val KEY_UUID = "uuid_instalacion"
        const val KEY_CODE = "codigo_activacion"
        const val KEY_STATE = "estado_dispositivo"
        const val KEY_PLAN = "plan_contratado"

        const val MODE_REMOTE = "remoto"
        const val MODE_MANUAL = "manual"

        const val STATE_WAITING = "esperando_configuracion"
        const val STATE_CONFIGURED = "configurado"

        // A null or blank state is not activated; anything else is trimmed and lowercased with
        // Locale.ROOT before matching, so " Activo " counts and "esperando_configuracion" does
        // not.
        fun isStateActivated(estado: String?): Boolean {
            if (estado.isNullOrBlank()) return false
            val normalized = estado.trim().lowercase(Locale.ROOT)
            return normalized == "configurado" ||
                normalized == "activo" ||
                normalized == "activado" ||
                normalized == "active" ||
                normalized == "activado_sin_lista"
        }
    }

    /**
     * Opens a DRM session, reads the raw device unique id bytes and returns them hashed into a
     * name-based UUID, so the raw bytes are never stored. Any failure (scheme not supported,
     * property unreadable) gives null, and getUuid then keeps its fallback.
     */
    private fun getWidevineUniqueId(): String? {
        try {
            val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
            val mediaDrm = MediaDrm(WIDEVINE_UUID)
            val widevineId = try {
                mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } catch (e: Exception) {
                // A property that can't be read still frees the DRM session before the fallback.
                mediaDrm.release()
                throw e
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.release()
            } else {
                @Suppress("DEPRECATION")
                mediaDrm.release()
            }
            // nameUUIDFromBytes is deterministic, so the same device bytes always give the same
            // UUID string.
            return UUID.nameUUIDFromBytes(widevineId).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The first call computes the id and stores it; every later call returns the stored value
     * unchanged. The DRM-based id, when available, overrides the ANDROID_ID or random value
     * computed just before it. apply() writes asynchronously, but the in-memory preferences see
     * the new value at once.
     */
    fun getUuid(): String {
        var uuid = sharedPrefs.getString(KEY_UUID, null)
        if (uuid == null) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // An empty ANDROID_ID or the one excluded value falls through to a random UUID.
            uuid = if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
            } else {
                // A random id survives only in preferences, so clearing app data gives a new one
                // unless the DRM id is available.
                UUID.randomUUID().toString()
            }

            val widevineId = getWidevineUniqueId()
            if (widevineId != null) {
                uuid = widevineId
            }
            sharedPrefs.edit().putString(KEY_UUID, uuid).apply()
        }
        return uuid
    }

    /**
     * These getters never return null: a missing key yields "".
     */
    fun getActivationCode(): String = sharedPrefs.getString(KEY_CODE, "") ?: ""

    fun getDeviceState(): String = sharedPrefs.getString(KEY_STATE, "") ?: ""

    fun getConfigMode(): String = sharedPrefs.getString(KEY_MODE, "") ?: ""

    fun getPlan(): String = sharedPrefs.getString(KEY_PLAN, "") ?: ""

    /**
     * An empty code keeps the code already stored, but state and plan are always overwritten, even
     * with "". Example: with "ABC" stored, saveRemoteConfig("", "activo") keeps "ABC" and sets the
     * plan to "".
     */
    fun saveRemoteConfig(code: String, state: String, plan: String = "") {
        val finalCode = code.ifEmpty { getActivationCode() }
        sharedPrefs.edit()
            .putString(KEY_MODE, MODE_REMOTE)
            .putString(KEY_CODE, finalCode)
            .putString(KEY_STATE, state)
            .putString(KEY_PLAN, plan)
            .apply()
    }

    /**
     * Switches to manual mode and drops the remote fields, keeping the installation id.
     */
    fun saveManualConfig() {
        sharedPrefs.edit()
            .putString(KEY_MODE, MODE_MANUAL)
            .remove(KEY_CODE)
            .remove(KEY_STATE)
            .remove(KEY_PLAN)
            .apply()
    }

    /**
     * Removes all four activation keys, leaving the mode unset; the installation id is kept.
     */
    fun clearActivationState() {
        sharedPrefs.edit()
            .remove(KEY_MODE)
            .remove(KEY_CODE)
            .remove(KEY_STATE)
            .remove(KEY_PLAN)
            .apply()
    }

    /** TV boxes, smart TVs and Android TV: the devices driven by a remote. */
    fun isTvDevice(): Boolean = getDeviceType() in listOf("tv_box", "smartv", "android_tv")

    /**
     * A device counts as TV if it has the leanback or television feature, or if its UI mode is
     * television. The model name then picks the kind. Other devices are split by screen size
     * bucket, and every result is one of the strings isTvDevice checks or "tablet"/"celular".
     */
    fun getDeviceType(): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val isTvFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                          context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                          uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        
        val model = Build.MODEL.lowercase(Locale.ROOT)
        
        if (isTvFeature) {
            return when {
                // Box-like names are tested first, so "firetv" gives tv_box even though it also
                // contains "tv".
                model.contains("box") || model.contains("mibox") || model.contains("firetv") || 
                model.contains("shield") || model.contains("tvbox") -> "tv_box"
                // Any remaining model containing "smart" or "tv", e.g. "smarttv 4k", gives smartv;
                // a TV with neither, e.g. "chromecast", gives android_tv.
                model.contains("smart") || model.contains("tv") -> "smartv"
                else -> "android_tv"
            }
        } else {
            val screenLayout = context.resources.configuration.screenLayout
            // The mask keeps only the size bits; the size constants are ordered, so large and
            // xlarge both mean tablet, and an undefined size (0) means celular.
            val screenLayoutSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                "tablet"
            } else {
                "celular"
            }
        }
    }

    fun getLocalIpAddress(): String {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "127.0.0.1"
    }

    /**
     * A missing versionName or a failed package lookup both report "1.0.0".
     */
    fun getAppVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Success carries the parsed reply fields; Error carries a message already written for the
     * user.
     */
    sealed class ActivationResult {
        /**
         * Defaults match the parsing defaults: version 0, report interval 10, no advertising.
         */
        data class Success(
            val estado: String,
            val codigo: String?,
            val playlistUrl: String?,
            val playlistName: String?,
            val versionEstado: Int = 0,
            val mensaje: String? = null,
            val plan: String? = null,
            val intervaloReporte: Int = 10,
            val advertising: AdvertisingConfig? = null
        ) : ActivationResult()
        data class Error(val message: String) : ActivationResult()
    }

    /**
     * Reads the advertising config from the nested "advertising" object of the response.
     * Returns null when the object is missing or "has_ad" is false.
     */
    private fun parseAdvertising(responseJson: JSONObject): AdvertisingConfig? {
        // A JSON null is treated like a missing key. A non-object value makes getJSONObject throw,
        // and the caller turns that into a validation Error.
        if (!responseJson.has("advertising") || responseJson.isNull("advertising")) return null

        val adObj = responseJson.getJSONObject("advertising")
        if (!adObj.optBoolean("has_ad", false)) return null

        val commandId = adObj.optString("command_id", "")
        val campaignId = adObj.optInt("campaign_id", 0)
        val mediaTypeRaw = adObj.optString("media_type", "png")
        val mediaTypeNorm = mediaTypeRaw.trim().lowercase(Locale.ROOT)
        // Matching is by substring, and video is tested first: "video/mp4" gives video,
        // "audio/mpeg" gives audio, and "gif" or a missing field (default "png") gives image.
        val mediaType = when {
            mediaTypeNorm.contains("video") || mediaTypeNorm.contains("mp4") || mediaTypeNorm.contains("mkv") || mediaTypeNorm.contains("avi") || mediaTypeNorm.contains("mov") -> "video"
            mediaTypeNorm.contains("audio") || mediaTypeNorm.contains("mp3") || mediaTypeNorm.contains("aac") || mediaTypeNorm.contains("wav") -> "audio"
            else -> "image"
        }
        val mediaUrl = adObj.optString("media_url", "")
        val showCloseButton = adObj.optBoolean("show_close_button", false)
        // Missing fields default to 10 s display, 1 repeat, 10 s total and a 300 s frequency;
        // issued_at and expires_at stay raw strings and are not parsed.
        val durationSeconds = adObj.optInt("display_seconds", 10)
        val repeatCount = adObj.optInt("repeat_count", 1)
        val durationTotalSeconds = adObj.optInt("total_duration_seconds", 10)
        val triggerType = adObj.optString("trigger_type", "scheduled")
        val intervalSeconds = adObj.optInt("frequency", 300)
        val isPreload = adObj.optBoolean("is_preload", false)
        val issuedAtStr = adObj.optString("issued_at", "")
        val expiresAtStr = adObj.optString("expires_at", "")
        // Leer schedule_occurrence_id
        val scheduleOccurrenceId = adObj.optString("schedule_occurrence_id", "")

        // hasAd is always true here because the has_ad=false case returned null above.
        return AdvertisingConfig(
            hasAd = true,
            commandId = commandId,
            campaignId = campaignId,
            scheduleOccurrenceId = scheduleOccurrenceId,
            triggerType = triggerType,
            mediaType = mediaType,
            mediaUrl = mediaUrl,
            showCloseButton = showCloseButton,
            displaySeconds = durationSeconds,
            repeatCount = repeatCount,
            totalDurationSeconds = durationTotalSeconds,
            issuedAt = issuedAtStr,
            expiresAt = expiresAtStr,
            frequencySeconds = intervalSeconds,
            isPreload = isPreload
        )
    }

    /**
     * getUuid may open a DRM session and write preferences, so it runs inside the IO context along
     * with the request.
     */
    suspend fun registerOrCheckStatus(): ActivationResult = withContext(Dispatchers.IO) {
        val uuid = getUuid()
        val type = getDeviceType()
        // Build fields are platform types, so "Generico" and "" cover a null value.
        val model = Build.MODEL ?: "Generico"
        val fabricante = Build.MANUFACTURER ?: "Generico"
        val osVersion = Build.VERSION.RELEASE ?: ""
        val appVersion = getAppVersion()
        val ipLocal = getLocalIpAddress()

        val json = JSONObject().apply {
            put("uuid_instalacion", uuid)
            put("tipo_dispositivo", type)
            put("modelo", model)
            put("fabricante", fabricante)
            put("version_android", osVersion)
            put("version_app", appVersion)
            put("ip_local", ipLocal)
        }

        val requestBody = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(backendUrl(REGISTRATION_URL))
            .post(requestBody)
            .header("Content-Type", "application/json")
            .build()

        try {
            val response = client.newCall(request).execute()
            // Any non-2xx status closes the response without reading its body, so the connection
            // is freed, and yields a generic Error.
            if (!response.isSuccessful) {
                response.close()
                return@withContext ActivationResult.Error("El servidor no respondió.")
            }
            val body = response.body?.string() ?: return@withContext ActivationResult.Error("No se pudo validar la respuesta del servidor.")
            // A body that is not a JSON object throws JSONException, which reaches the generic
            // catch below.
            val responseJson = JSONObject(body)

            // A missing "exito" counts as failure, and the server's "mensaje", if present, becomes
            // the Error text.
            if (!responseJson.optBoolean("exito", false)) {
                val mensajeError = responseJson.optString("mensaje", "Error del servidor")
                return@withContext ActivationResult.Error(mensajeError)
            }

            val estado = responseJson.optString("estado", "")
            val codigoRecibido = responseJson.optString("codigo_activacion", "")
            // "url" wins whenever the key exists; "playlist_url" is used only when "url" is
            // absent.
            var playlistUrl = responseJson.optString("url", responseJson.optString("playlist_url", ""))
            val playlistName = responseJson.optString("nombre", "AWT-PLAY Remoto")
            val versionEstado = responseJson.optInt("version_estado", 0)
            val mensaje = responseJson.optString("mensaje", "")

            // Leer plan desde la respuesta raíz
            val plan = responseJson.optString("plan",
                responseJson.optString("plan_contratado",
                    responseJson.optString("nombre_plan", "")))

            // Leer intervalo de reporte
            val intervaloReporte = responseJson.optInt("intervalo_reporte", 10)

            // Leer publicidad desde el objeto "advertising"
            val advertisingConfig = parseAdvertising(responseJson)

            // Guardar contexto del servidor
            if (codigoRecibido.isNotEmpty()) {
                // plan is the first key present among plan, plan_contratado and nombre_plan. A
                // present but empty "plan" still wins, since optString falls back only on absent
                // keys. Nothing is saved without a code, so stored state survives replies that
                // omit it.
                saveRemoteConfig(codigoRecibido, estado, plan)
            }

            // Success means only that the server accepted the call; whether the device is
            // activated is left to isStateActivated on estado.
            return@withContext ActivationResult.Success(
                estado = estado,
                codigo = codigoRecibido,
                playlistUrl = playlistUrl,
                playlistName = playlistName,
                versionEstado = versionEstado,
                mensaje = mensaje,
                plan = plan,
                intervaloReporte = intervaloReporte,
                advertising = advertisingConfig
            )
        } catch (e: IOException) {
            // Connection failures, including timeouts, get their own message, separate from parse
            // errors.
            return@withContext ActivationResult.Error("No se pudo conectar con el servidor. Revise su conexión a internet e intente nuevamente.")
        } catch (e: Exception) {
            // Any other failure, such as malformed JSON, is reported as a response that could not
            // be validated.
            return@withContext ActivationResult.Error("No se pudo validar la respuesta del servidor.")
        }
    }

    /**
     * Sends the stored code, which is "" before any remote config was saved, together with the
     * activity label, and parses the reply exactly as registerOrCheckStatus does.
     */
    suspend fun checkStatus(actividad: String = "other", detalleActividad: String = ""): ActivationResult = withContext(Dispatchers.IO) {
        val uuid = getUuid()
        val codigoAct = getActivationCode()

        val json = JSONObject().apply {
            put("uuid_instalacion", uuid)
            put("codigo_activacion", codigoAct)
            put("actividad", actividad)
            put("detalle_actividad", detalleActividad)
        }

        val requestBody = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(backendUrl(STATUS_URL))
            .post(requestBody)
            .header("Content-Type", "application/json")
            .build()

        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext ActivationResult.Error("El servidor no respondió.")
            }
            val body = response.body?.string() ?: return@withContext ActivationResult.Error("No se pudo validar la respuesta del servidor.")
            val responseJson = JSONObject(body)

            if (!responseJson.optBoolean("exito", false)) {
                val mensajeError = responseJson.optString("mensaje", "Error del servidor")
                return@withContext ActivationResult.Error(mensajeError)
            }

            val estado = responseJson.optString("estado", "")
            val codigoRecibido = responseJson.optString("codigo_activacion", "")
            var playlistUrl = responseJson.optString("url", responseJson.optString("playlist_url", ""))
            val playlistName = responseJson.optString("nombre", "AWT-PLAY Remoto")
            val versionEstado = responseJson.optInt("version_estado", 0)
            val mensaje = responseJson.optString("mensaje", "")

            // Leer plan desde la respuesta raíz
            val plan = responseJson.optString("plan",
                responseJson.optString("plan_contratado",
                    responseJson.optString("nombre_plan", "")))

            // Leer intervalo de reporte
            val intervaloReporte = responseJson.optInt("intervalo_reporte", 10)

            // Leer publicidad desde el objeto "advertising"
            val advertisingConfig = parseAdvertising(responseJson)

            // As with registration, an empty code in the reply leaves stored config untouched.
            if (codigoRecibido.isNotEmpty()) {
                saveRemoteConfig(codigoRecibido, estado, plan)
            }

            return@withContext ActivationResult.Success(
                estado = estado,
                codigo = codigoRecibido,
                playlistUrl = playlistUrl,
                playlistName = playlistName,
                versionEstado = versionEstado,
                mensaje = mensaje,
                plan = plan,
                intervaloReporte = intervaloReporte,
                advertising = advertisingConfig
            )
        } catch (e: IOException) {
            return@withContext ActivationResult.Error("No se pudo conectar con el servidor. Revise su conexión a internet e intente nuevamente.")
        } catch (e: Exception) {
            return@withContext ActivationResult.Error("No se pudo validar la respuesta del servidor.")
        }
    }

    /**
     * Every failure, whether status, body, "exito" or parsing, yields an empty list, so callers
     * cannot tell an error from having no radios.
     */
    suspend fun fetchRadios(): List<RadioItem> = withContext(Dispatchers.IO) {
        // The installation id is appended as the last path segment after backendUrl has processed
        // the base.
        val url = backendUrl("https://backend.example/api/iptv/radios/") + getUuid()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext emptyList()
            }
            val body = response.body?.string() ?: return@withContext emptyList()
            val responseJson = JSONObject(body)

            if (!responseJson.optBoolean("exito", false)) {
                return@withContext emptyList()
            }

            // A missing "radios" array throws and is caught below, giving an empty list.
            val radiosArray = responseJson.getJSONArray("radios")
            val radiosList = ArrayList<RadioItem>()

            for (i in 0 until radiosArray.length()) {
                // An entry that is not an object throws, and the whole result becomes empty rather
                // than partial.
                val obj = radiosArray.getJSONObject(i)
                // Missing fields become 0 or "" rather than failing the entry.
                val id = obj.optInt("id")
                val uuid = obj.optString("uuid")
                val nombre = obj.optString("nombre")
                val urlStream = obj.optString("url_stream")
                val logo = obj.optString("logo")
                val ubicacion = obj.optString("ubicacion")
                val estado = obj.optString("estado")

                radiosList.add(RadioItem(
                    id = id,
                    uuid = uuid,
                    nombre = nombre,
                    urlStream = urlStream,
                    logo = logo,
                    ubicacion = ubicacion,
                    estado = estado
                ))
            }
            return@withContext radiosList
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext emptyList()
        }
    }
}
