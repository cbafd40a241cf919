// The app's start. A text field stands in for the camera QR scanner; the views, built in code, are
// redrawn whenever a Compose state is written.
package com.mirivo.gpslogger

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Builds its four views in code and repaints them from Compose states. A global write observer
 * queues each repaint. The start and stop callbacks set up and dispose per-visit effects, and
 * onDestroy ends the observer and the coroutine scope.
 */
class MainActivity : Activity() {
    /**
     * Main-looper handler: repaints and the refresh runnable are posted here, so view updates run
     * on the main thread whichever thread wrote a state.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs registration coroutines on the main dispatcher; cancelled in onDestroy, which also
     * stops a registration still under way.
     */
    private val scope = MainScope()
    /**
     * Each of these states is read by redraw, so writing any of them schedules a repaint through
     * the write observer.
     */
    private val isTracking = mutableStateOf(false)
    private val idleTracking = mutableStateOf(false)
    private val status = mutableStateOf("Stopped")
    private val lastCoordinates = mutableStateOf("")
    private val speed = mutableStateOf("0")
    private val lastUpload = mutableStateOf("")
    private val hasLocationPermission = mutableStateOf(false)
    private val gpsProviderEnabled = mutableStateOf(false)
    private val currentTimeMillis = mutableStateOf(0L)
    /**
     * Zero means no fix has been recorded; redraw then shows "none" instead of an age.
     */
    private val lastGpsFixTimeMillis = mutableStateOf(0L)
    private val registrationMessage = mutableStateOf<String?>(null)
    private val qrAlertTitle = mutableStateOf("")
    private val qrAlertMessage = mutableStateOf("")
    /**
     * Opens a dialog only while no dialog is showing; dismissing it sets this back to false.
     */
    private val showQrAlert = mutableStateOf(false)
    /**
     * While true, redraw disables the register button.
     */
    private val isRegisteringVehicle = mutableStateOf(false)
    /**
     * Filled in onStart and disposed and emptied in onStop, so each visit starts with a fresh set.
     */
    private val effects = mutableListOf<DisposableEffectResult>()
    /**
     * A single Runnable instance lets removeCallbacks drop a repaint that is already queued.
     */
    private val redraw = Runnable { redraw() }
    private var writeObserver: ObserverHandle? = null
    private var qrAlert: AlertDialog? = null
    private lateinit var stateText: TextView
    private lateinit var tokenField: EditText
    private lateinit var registerButton: Button
    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateText = TextView(this)
        tokenField = EditText(this).apply { hint = "Scanned QR token" }
        registerButton = Button(this).apply { text = "Register vehicle"; setOnClickListener { register() } }
        messageText = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(stateText, tokenField, registerButton, messageText).forEach(::addView)
        })
        // Removing before posting collapses a burst of writes into one repaint after them. For
        // example, three writes in one main-thread step give one redraw.
        writeObserver = Snapshot.registerGlobalWriteObserver { handler.removeCallbacks(redraw); handler.post(redraw) }
        // No state has been written yet, so the first draw is done directly.
        redraw()
    }

    override fun onStart() {
        super.onStart()
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        val refreshState = RefreshStateRunnable(
            getSharedPreferences(TrackingPrefs.FILE_NAME, MODE_PRIVATE), this, locationManager, handler,
            isTracking, idleTracking, status, lastCoordinates, speed, lastUpload, hasLocationPermission,
            gpsProviderEnabled, currentTimeMillis
        )
        // The first refresh is queued at once rather than waiting for a delay.
        handler.post(refreshState)
        // Registered so that onStop removes the refresh from the handler.
        effects += RefreshCallbackDisposable(handler, refreshState)
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without fine-location permission no updates are requested; a no-op entry keeps onStop's
        // dispose loop the same in both cases.
        effects += if (permission == PackageManager.PERMISSION_GRANTED) {
            // Only the time of each fix is kept; the location itself is ignored.
            val listener = LocationListener { lastGpsFixTimeMillis.value = System.currentTimeMillis() }
            // Asks for a fix every 1000 ms with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
            LocationUpdatesDisposable(locationManager, listener, lastGpsFixTimeMillis)
        } else NoOpDisposable()
    }

    override fun onStop() {
        // Disposing before super.onStop stops refreshes and GPS updates while the screen is
        // hidden.
        effects.forEach { it.dispose() }
        effects.clear()
        super.onStop()
    }

    override fun onDestroy() {
        writeObserver?.dispose()
        scope.cancel()
        super.onDestroy()
    }

    private fun register() {
        val token = tokenField.text.toString()
        // A null result means the text is not a tracking token: an alert is shown, and nothing is
        // sent or saved.
        val parts = TrackingPrefs.parseTrackingToken(token)
        if (parts == null) {
            qrAlertTitle.value = "Invalid QR Code"
            qrAlertMessage.value = "This is not a vehicle tracking QR code."
            showQrAlert.value = true
            return
        }
        // Set before the launch, so the button is already disabled when the request starts.
        isRegisteringVehicle.value = true
        scope.launch {
            registerScannedVehicle(::saveRegisteredVehicle, token, parts, registrationMessage, qrAlertTitle,
                qrAlertMessage, showQrAlert, isRegisteringVehicle)
        }
    }

    private fun saveRegisteredVehicle(token: String, imei: String) {
        // apply writes the token and IMEI asynchronously.
        getSharedPreferences(TrackingPrefs.FILE_NAME, MODE_PRIVATE).edit()
            .putString(TrackingPrefs.KEY_TRACKING_TOKEN, token).putString(TrackingPrefs.KEY_IMEI, imei).apply()
    }

    private fun redraw() {
        // "off" wins over idle: when isTracking is false, idleTracking is not looked at.
        val tracking = if (!isTracking.value) "off" else if (idleTracking.value) "on, idle" else "on"
        // Fix age in whole seconds, clamped at zero. Current 12500 and fix 10000 give 2; a fix
        // newer than the clock gives 0.
        val fixAge = (currentTimeMillis.value - lastGpsFixTimeMillis.value).coerceAtLeast(0L) / 1000L
        stateText.text = """Status: ${status.value}
            |Tracking: $tracking
            |Last coordinates: ${lastCoordinates.value.ifEmpty { "none" }}
            |Speed: ${speed.value} km/h
            |Last upload: ${lastUpload.value.ifEmpty { "never" }}
            |Location permission: ${if (hasLocationPermission.value) "granted" else "not granted"}
            |GPS: ${if (gpsProviderEnabled.value) "on" else "off"}
            |Last GPS fix: ${if (lastGpsFixTimeMillis.value == 0L) "none" else "$fixAge s ago"}""".trimMargin()
        registerButton.isEnabled = !isRegisteringVehicle.value
        messageText.text = registrationMessage.value.orEmpty()
        // The null check stops a second dialog from opening over the first. The dismiss listener
        // clears both values so the next alert can open.
        if (showQrAlert.value && qrAlert == null) {
            qrAlert = AlertDialog.Builder(this).setTitle(qrAlertTitle.value).setMessage(qrAlertMessage.value)
                .setPositiveButton("OK", null).setOnDismissListener { qrAlert = null; showQrAlert.value = false }
                .show()
        }
    }
}
