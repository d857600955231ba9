package com.relsib.eclerk_pharma.data.source.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.example.usbtest.utils.DeviceUtil
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.UsbFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import javax.inject.Inject
import javax.inject.Singleton

/** The device's USB drive: its product id and version, and its settings file. */
@Singleton
class UsbServiceImpl @Inject constructor(@ApplicationContext private val context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val charset = Charset.forName("windows-1251")

    /** The device's product id is its pid; without permission, asks for it ("usb_permission"). */
    fun findDevice() {
        val device = UsbMassStorageDevice.getMassStorageDevices(context).firstOrNull()?.usbDevice ?: return
        DeviceUtil.pid = device.productId
        DeviceUtil.parsePid()
        DeviceUtil.versionFloat = device.version.toFloatOrNull() ?: 0f
        if (!usbManager.hasPermission(device)) {
            val intent = Intent("usb_permission").setPackage(context.packageName)
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    /** The lines of the settings file, or null without a device or permission, or on a read error. */
    fun readFile(): List<String>? = try {
        withSettingsFile { file ->
            val buffer = ByteBuffer.allocate(file.length.toInt())
            file.read(0, buffer)
            buffer.array().inputStream().reader(charset).readLines()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    /** Appends the line to the settings file. */
    fun writeFile(line: String) {
        withSettingsFile { file ->
            file.write(file.length, ByteBuffer.wrap("$line\n".toByteArray(charset)))
            file.close()
        }
    }

    // The settings file is the one in the drive's root whose name holds "sett", as FileUtil picks it.
    private fun <T> withSettingsFile(block: (UsbFile) -> T): T? {
        // A device object adds its partitions again on each init(), so every access takes a new one.
        val drive = UsbMassStorageDevice.getMassStorageDevices(context).firstOrNull() ?: return null
        if (!usbManager.hasPermission(drive.usbDevice)) return null
        try {
            drive.init()
            val root = drive.partitions.firstOrNull()?.fileSystem?.rootDirectory ?: return null
            return root.listFiles().firstOrNull { it.name.contains("sett", true) }?.let(block)
        } finally {
            drive.close()
        }
    }
}
