package com.example.usbtest

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class UsbApp : Hilt_UsbApp() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context

        // The devices' temperature correction tables; none is known to this app.
        val DEV_PSY_TH = listOf<Float>()
    }
}
