package com.example.usbtest.utils

import android.content.Context
import com.example.usbtest.UsbApp

object PrefsUtil {
    private val prefs
        get() = UsbApp.context.getSharedPreferences("usb_otg", Context.MODE_PRIVATE)

    /** The document-tree Uris of the drives that the user granted. */
    var uriSet: Set<String>
        get() = prefs.getStringSet("uriSet", emptySet())!!
        set(value) = prefs.edit().putStringSet("uriSet", value).apply()
}
