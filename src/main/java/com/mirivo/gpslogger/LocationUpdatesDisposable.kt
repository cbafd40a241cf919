/*
 * Cleanup for a Compose disposable effect: on dispose it unregisters the given listener from the
 * location manager and resets the last GPS fix time state to zero.
 */
package com.mirivo.gpslogger

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class LocationUpdatesDisposable(
    private val locationManager: LocationManager,
    private val locationListener: LocationListener,
    private val lastGpsFixTimeMillisState: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        locationManager.removeUpdates(locationListener)
        lastGpsFixTimeMillisState.value = 0L
    }
}
