// Example, not a test: runs the real MainActivity in Robolectric, registers -Dtoken, prints the screen.
package com.mirivo.gpslogger

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        // setup takes the activity through create, start and resume, so the first draw and the
        // first refresh are done.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Children by index: 1 is the token field and 2 the register button.
        val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (views.getChildAt(1) as TextView).text = System.getProperty("token", "")
        views.getChildAt(2).performClick()
        // Sleeping lets the network call progress, and idle runs the main-thread work it posts. An
        // unparsable token never disables the button, so the loop then ends after one pass.
        do {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!views.getChildAt(2).isEnabled)
        // Casting every child works because EditText and Button are both TextViews.
        for (index in 0 until views.childCount) println((views.getChildAt(index) as TextView).text)
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Alert: ${shadowOf(it).title}: ${shadowOf(it).message}") }
    }
}
