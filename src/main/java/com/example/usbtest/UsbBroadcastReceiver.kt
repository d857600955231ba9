package com.example.usbtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Turns the permission answer and the drive's attach and detach into one flag: true means the
 * drive may be read now (or looked for again), false that it is gone or refused.
 */
@Singleton
class UsbBroadcastReceiver @Inject constructor() : BroadcastReceiver() {
    private val granted = MutableLiveData<Boolean>()
    val isGranted: LiveData<Boolean> = granted

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "usb_permission" -> granted.value = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> granted.value = true
            UsbManager.ACTION_USB_DEVICE_DETACHED -> granted.value = false
        }
    }
}
