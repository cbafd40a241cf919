// Posts the QR parts to the registration service (the registration.url setting, by default this
// machine) and returns the IMEI of its JSON answer; a refusal throws with the service's message.
package com.mirivo.gpslogger

import com.mirivo.gpslogger.TrackingPrefs.TrackingQrParts
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal fun registerVehicle(parts: TrackingQrParts): String {
    val url = System.getProperty("registration.url") ?: "http://localhost:8080/register"
    val form = listOf(
        "school_code" to parts.schoolCode,
        "vehicle_number" to parts.vehicleNumber,
        "secret_key" to parts.secretKey
    ).joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        val accepted = connection.responseCode == HttpURLConnection.HTTP_OK
        val answer = (if (accepted) connection.inputStream else connection.errorStream ?: connection.inputStream)
            .bufferedReader().use { JSONObject(it.readText()) }
        if (!accepted) throw VehicleRegistrationException(answer.getString("message"))
        return answer.getString("imei")
    } finally {
        connection.disconnect()
    }
}
