/*
 * Registers a vehicle from parsed QR parts by running registerVehicle on the IO dispatcher. It
 * then saves the scanned token with the returned value and sets a success message. Registration
 * errors, IO errors and JSON errors each set an alert title and message, show the alert and clear
 * the success message. isRegisteringVehicle is reset in finally, so it is cleared even when some
 * other exception propagates.
 */
package com.mirivo.gpslogger

import androidx.compose.runtime.MutableState
import com.mirivo.gpslogger.TrackingPrefs.TrackingQrParts
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

internal suspend fun registerScannedVehicle(
    saveRegisteredVehicle: (String, String) -> Unit,
    scannedToken: String,
    scannedParts: TrackingQrParts,
    registrationMessage: MutableState<String?>,
    qrAlertTitle: MutableState<String>,
    qrAlertMessage: MutableState<String>,
    showQrAlert: MutableState<Boolean>,
    isRegisteringVehicle: MutableState<Boolean>
) {
    try {
        val registeredImei = withContext(Dispatchers.IO) {
            registerVehicle(scannedParts)
        }
        // This runs after withContext returns, so the save happens back on the caller's context
        // and not on the IO dispatcher.
        saveRegisteredVehicle(scannedToken, registeredImei)
        registrationMessage.value = "Vehicle registered successfully."
    } catch (error: VehicleRegistrationException) {
        qrAlertTitle.value = "Invalid QR Code"
        // The exception's own message becomes the alert text; orEmpty covers a null message.
        qrAlertMessage.value = error.message.orEmpty()
        showQrAlert.value = true
        registrationMessage.value = null
    } catch (error: IOException) {
        qrAlertTitle.value = "Registration Failed"
        qrAlertMessage.value = "Could not contact the registration service. Check your connection and try again."
        showQrAlert.value = true
        registrationMessage.value = null
    } catch (error: JSONException) {
        qrAlertTitle.value = "Invalid QR Code"
        qrAlertMessage.value = "The registration service returned an invalid response."
        showQrAlert.value = true
        registrationMessage.value = null
    } finally {
        isRegisteringVehicle.value = false
    }
}
