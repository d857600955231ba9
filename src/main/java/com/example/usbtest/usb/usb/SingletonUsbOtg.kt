package com.example.usbtest.usb.usb

import android.net.Uri

/** The drive's document tree that the user granted. */
class SingletonUsbOtg private constructor() {
    var usbOtgRoot: Uri? = null

    companion object {
        private val instance = SingletonUsbOtg()

        @JvmStatic
        fun getInstance() = instance
    }
}
