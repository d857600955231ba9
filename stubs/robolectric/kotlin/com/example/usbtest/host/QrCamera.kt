// Stand-in for the QR scanner's camera (a device): it answers the scan that MainActivity started
// with the scanner activity's result, as the scanner would after reading a code or being closed.
package com.example.usbtest.host

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

object QrCamera {
    /** The code that the camera reads: its text goes back to the activity that asked for a scan. */
    fun scan(activity: Activity, text: String) = answer(activity, Activity.RESULT_OK, Intent().putExtra("quickie-value", text))

    /** The user closes the scanner without a code. */
    fun close(activity: Activity) = answer(activity, Activity.RESULT_CANCELED, null)

    private fun answer(activity: Activity, resultCode: Int, result: Intent?) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, result)
    }
}
