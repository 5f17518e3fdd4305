/*
 * Talks to the server at piepServerBase over plain HttpURLConnection. fetchOthersDevices GETs
 * sessions/{sid}/devices and turns the JSON array into tracks without the caller's device.
 * uploadPosition POSTs one fix as a form to sessions/{sid}/positions. Both go through request,
 * which adds an optional bearer token, throws IOException on a non-2xx status and always
 * disconnects.
 */
package eu.cyrilor.piep

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The server's address; tests and runs point it at the replacement in stubs/. */
var piepServerBase = "http://localhost:8080"

/**
 * The devices of session [sid] but [myDeviceId], each with its points oldest first. No session
 * gives an empty list without a request; an error status throws IOException.
 */
suspend fun fetchOthersDevices(sid: String?, myDeviceId: String?): List<OthersDeviceTrack> {
    // Null or empty gives no request at all.
    if (sid.isNullOrEmpty()) return emptyList()
    // The request runs on the IO dispatcher, so callers may suspend from the main thread. The body
    // is an array of objects with id, an optional name and points of lat, lon and optional
    // bearing, speed and time.
    val devices = JSONArray(withContext(Dispatchers.IO) { request(sessionUrl(sid, "devices"), null, null) })
    return (0 until devices.length()).map { devices.getJSONObject(it) }
        .filter { it.getString("id") != myDeviceId }
        .map { device ->
            val json = device.getJSONArray("points")
            val points = (0 until json.length()).map { json.getJSONObject(it) }
            // The last point is the newest, since points come oldest first.
            val newest = points.lastOrNull()
            OthersDeviceTrack(
                devId = device.getString("id"),
                displayName = device.optString("name").ifBlank { null },
                points = points.map { GeoPoint(it.getDouble("lat"), it.getDouble("lon")) },
                last = newest?.let { GeoPoint(it.getDouble("lat"), it.getDouble("lon")) },
                bearing = newest?.doubleOrNull("bearing")?.toFloat(),
                speedMs = newest?.doubleOrNull("speed"),
                lastTimeMs = newest?.takeIf { it.has("time") }?.getLong("time")
            )
        }
}

/**
 * Sends one position of [device] to session [sid]; blocks, so call it off the main thread. A
 * [token] goes as a bearer token.
 */
fun uploadPosition(sid: String, device: String, name: String, location: Location, token: String?) {
    // Values go through string templates, so a fix at 1.0, 2.0 starts the form as
    // "device=bob&name=Bob&lat=1.0&lon=2.0&time=…".
    val fields = mutableListOf(
        "device" to device,
        "name" to name,
        "lat" to location.latitude,
        "lon" to location.longitude,
        "time" to location.time
    )
    // Accuracy, bearing and speed are sent only when the Location has them.
    if (location.hasAccuracy()) fields += "acc" to location.accuracy
    if (location.hasBearing()) fields += "bearing" to location.bearing
    if (location.hasSpeed()) fields += "speed" to location.speed
    val form = fields.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode("$value", "UTF-8")}" }
    request(sessionUrl(sid, "positions"), form, token)
}

private fun JSONObject.doubleOrNull(name: String): Double? = if (isNull(name)) null else getDouble(name)

/**
 * The session id is URL-encoded, so a "/" in it becomes %2F and stays within one path segment.
 */
private fun sessionUrl(sid: String, path: String) =
    URL("$piepServerBase/sessions/${URLEncoder.encode(sid, "UTF-8")}/$path")

/** GETs [url], or POSTs [form] to it; returns the body of a 2xx answer. */
private fun request(url: URL, form: String?, token: String?): String {
    val connection = url.openConnection() as HttpURLConnection
    try {
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (form != null) {
            // doOutput turns the request into a POST.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reading the status sends the request and waits for the answer.
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("$url answered $status")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        // Runs on success and on every throw.
        connection.disconnect()
    }
}
