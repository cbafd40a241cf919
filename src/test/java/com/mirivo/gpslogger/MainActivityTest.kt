/*
 * Drives MainActivity in Robolectric against a local registration server. Each test instance
 * starts its own server, and it is stopped after the test. Helpers reach the screen by child
 * index. update saves a status, simulates a GPS fix and advances the main looper one second.
 * register points registration.url at the server, types a token, clicks and polls until the button
 * is enabled again. The tests check the drawn state text, that leaving the screen stops updates,
 * and that registering saves only the token and IMEI while failures save nothing.
 */
package com.mirivo.gpslogger

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import registration.startRegistrationServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences(TrackingPrefs.FILE_NAME, 0)
    /**
     * Port 0 lets the system pick a free port, which register reads back from the server's
     * address.
     */
    private val server = startRegistrationServer(0)
    /**
     * Lazy, so a test can grant permission and write preferences before the activity is created
     * and started.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun view(index: Int) =
        (controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index) as TextView

    @After
    fun stop() = server.stop(0)

    // Saves a status and a GPS fix, waits a second and returns the screen's status and fix lines.
    private fun update(status: String): List<String> {
        // commit writes synchronously, so the next refresh reads the new status.
        preferences.edit().putString(TrackingPrefs.KEY_STATUS, status).commit()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER))
        // Advancing the looper's clock one second lets the posted refresh and the fix callback
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return view(0).text.lines().let { listOf(it.first(), it.last()) }
    }

    // Types the token, presses register, waits for the answer; returns the message and the alert, closing it.
    private fun register(token: String, path: String = "register"): List<Any?> {
        // The URL is set per call because the property is read on each registration.
        System.setProperty("registration.url", "http://localhost:${server.address.port}/$path")
        view(1).text = token
        view(2).performClick()
        do Thread.sleep(50).also { shadowOf(Looper.getMainLooper()).idle() } while (!view(2).isEnabled)
        // takeIf skips an older dialog that is no longer showing. Dismissing resets showQrAlert so
        // a later call can get a new alert.
        val alert = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.also { it.dismiss() }
        return listOf(view(3).text.toString(), alert?.let { "${shadowOf(it).title}" }, alert?.let { "${shadowOf(it).message}" })
    }

    @Test
    fun showsSavedStateWhileShownAndStopsOnLeave() {
        // Granted before the lazy controller is first used, so onStart requests GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        preferences.edit().putBoolean(TrackingPrefs.KEY_IS_TRACKING, true).putString(TrackingPrefs.KEY_SPEED, "42")
            .putString(TrackingPrefs.KEY_LAST_COORDINATES, "12.97, 77.59").commit()
        assertEquals("Status: Stopped\nTracking: on\nLast coordinates: 12.97, 77.59\nSpeed: 42 km/h\n" +
            "Last upload: never\nLocation permission: granted\nGPS: on\nLast GPS fix: none", view(0).text.toString())
        assertEquals(listOf("Status: Idle", "Last GPS fix: 0 s ago"), update("Idle"))
        controller.pause().stop()
        // After stop, neither the new status nor the simulated fix reaches the screen.
        assertEquals(listOf("Status: Idle", "Last GPS fix: none"), update("Uploading"))
    }

    @Test
    fun registersScannedVehicleAndSavesItsImei() {
        // The space in the vehicle number is URL-encoded into the form. Success shows a message
        // and no alert.
        assertEquals(listOf("Vehicle registered successfully.", null, null), register("S1.BUS 7.r0ute7"))
        // Comparing all preferences checks that registration writes these two keys and nothing
        // else.
        assertEquals(mapOf(TrackingPrefs.KEY_TRACKING_TOKEN to "S1.BUS 7.r0ute7", TrackingPrefs.KEY_IMEI to "490154203237518"),
            preferences.all)
    }

    @Test
    fun failuresShowTheirAlertAndSaveNothing() {
        // Expects the alert that register itself sets when the token does not parse.
        assertEquals(listOf("", "Invalid QR Code", "This is not a vehicle tracking QR code."), register("S1.AB/12.key"))
        // The server's 403 message is shown under the same title.
        assertEquals(listOf("", "Invalid QR Code", "The secret key does not match this vehicle."), register("S1.AB-12.x"))
        // Not the service: its answer is an HTML error page.
        assertEquals("The registration service returned an invalid response.", register("S1.AB-12.k3y42", "")[2])
        server.stop(0)
        // With the server stopped the connection fails, which gives the generic failure title.
        assertEquals("Registration Failed", register("S1.AB-12.k3y42")[1])
        assertEquals(emptyMap<String, Any>(), preferences.all)
    }
}
