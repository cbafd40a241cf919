/*
 * Copies the tracking state saved in shared preferences, the fine location permission, whether the
 * GPS provider is on, and the current time into Compose mutable states. Each run reposts itself on
 * the handler, so one initial post starts a poll that repeats every second. The loop stops only
 * when this same instance is removed from the handler, which RefreshCallbackDisposable does on
 * dispose.
 */
package com.mirivo.gpslogger

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

class RefreshStateRunnable internal constructor(
    private val preferences: SharedPreferences,
    private val context: Context,
    private val locationManager: LocationManager,
    private val handler: Handler,
    private val isTrackingState: MutableState<Boolean>,
    private val idleTrackingState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val lastCoordinatesState: MutableState<String>,
    private val speedState: MutableState<String>,
    private val lastUploadState: MutableState<String>,
    private val hasLocationPermissionState: MutableState<Boolean>,
    private val gpsProviderEnabledState: MutableState<Boolean>,
    private val currentTimeMillisState: MutableState<Long>
) : Runnable {
    override fun run() {
        isTrackingState.value = preferences.getBoolean(TrackingPrefs.KEY_IS_TRACKING, false)
        idleTrackingState.value = preferences.getBoolean(TrackingPrefs.KEY_IDLE_TRACKING, false)
        // getString is nullable in Kotlin even with a default, so the elvis repeats the fallback;
        // a missing or null status reads as Stopped.
        statusState.value = preferences.getString(
            TrackingPrefs.KEY_STATUS,
            "Stopped"
        ) ?: "Stopped"
        // orEmpty turns a null stored value into an empty string, which matches the default for a
        // missing key.
        lastCoordinatesState.value = preferences.getString(TrackingPrefs.KEY_LAST_COORDINATES, "").orEmpty()
        speedState.value = preferences.getString(TrackingPrefs.KEY_SPEED, "0")
            ?: "0"
        lastUploadState.value = preferences.getString(TrackingPrefs.KEY_LAST_UPLOAD, "").orEmpty()
        // Checking the permission on every tick means a grant or revoke made in system settings
        // shows up within a second.
        hasLocationPermissionState.value = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        gpsProviderEnabledState.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Writing the time each tick makes anything that reads this state recompute once per
        // second.
        currentTimeMillisState.value = System.currentTimeMillis()
        // Polls the saved tracking state again in one second.
        handler.postDelayed(this, 1000L)
    }
}
