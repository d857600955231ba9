// Stand-in for the device's USB drive (a device, not rebuilt): under Robolectric it makes a USB
// mass-storage device appear to UsbManager with the given product id, version and permission, and
// answers libaums' bulk-only SCSI transfers from a FAT32 image (formatted and filled in memory by
// fat32-lib) that holds the settings file. The system's permission dialog is recorded here and
// answered by a run with the "usb_permission" broadcast.
package com.example.usbtest.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.RamDisk
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

object UsbDrive {
    const val FILE_NAME = "SETTINGS.TXT"
    private const val BLOCK = 512
    val charset: Charset = Charset.forName("windows-1251")

    private lateinit var image: RamDisk
    var device: UsbDevice? = null
        private set
    /** The permission request that the system's dialog would show, until it is answered. */
    var permissionRequest: PendingIntent? = null

    // Bulk-only transport: IN packets waiting (data, then the status), and an open WRITE(10).
    private val replies = ArrayDeque<ByteBuffer>()
    private var writeOffset = 0L
    private var writeLeft = 0

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val usbManager get() = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)

    /** Plugs the drive in: a FAT32 image of 36 MiB holding [settings] as SETTINGS.TXT. */
    fun attach(pid: Int, version: String, settings: String, permitted: Boolean = true) {
        image = RamDisk(36 * 1024 * 1024)
        val fs = SuperFloppyFormatter.get(image).setFatType(FatType.FAT32).format()
        fs.root.addFile(FILE_NAME).file.write(0, ByteBuffer.wrap(settings.toByteArray(charset)))
        fs.close()
        replies.clear()
        writeLeft = 0
        permissionRequest = null
        val endpoints = arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0)
        )
        val usbInterface = UsbInterface(0, 0, "drive", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        usbInterface.setEndpoints(endpoints)
        val configuration = UsbConfiguration(1, "drive", 0x80, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0483, pid, 0, 0, 0, "stand-in", "USB drive", version,
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        usbManager.addOrUpdateUsbDevice(device, permitted)
    }

    /** The broadcast that the system sends when the drive is plugged in. */
    fun announceAttached() {
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach() {
        usbManager.removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        device = null
    }

    /** The user's answer in the permission dialog, sent to the app through its own PendingIntent. */
    fun answerPermission(granted: Boolean) {
        if (granted) usbManager.addOrUpdateUsbDevice(device, true)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        permissionRequest!!.send(context, 0, answer)
        permissionRequest = null
    }

    /** The settings file as it stands in the image now. */
    fun settingsText(): String {
        val fs = FatFileSystem.read(image, true)
        val file = fs.root.getEntry(FILE_NAME).file
        val buffer = ByteBuffer.allocate(file.length.toInt())
        file.read(0, buffer)
        return String(buffer.array(), charset)
    }

    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            val reply = replies.firstOrNull() ?: return -1
            val count = minOf(length, reply.remaining())
            reply.get(buffer, offset, count)
            if (!reply.hasRemaining()) replies.removeFirst()
            return count
        }
        if (writeLeft > 0) {
            val count = minOf(length, writeLeft)
            image.write(writeOffset, ByteBuffer.wrap(buffer, offset, count))
            writeOffset += count
            writeLeft -= count
            return count
        }
        command(ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN))
        return length
    }

    // One command block wrapper: its SCSI command at offset 15, big-endian fields inside it.
    private fun command(cbw: ByteBuffer) {
        val tag = cbw.getInt(4)
        val transferLength = cbw.getInt(8)
        val cb = ByteBuffer.wrap(cbw.array(), cbw.arrayOffset() + 15, 16).slice()
        val lba = cb.getInt(2).toLong() and 0xffffffffL
        val blocks = cb.getShort(7).toInt() and 0xffff
        var status = 0
        val data: ByteBuffer? = when (cb.get(0).toInt() and 0xff) {
            0x00 -> null // TEST UNIT READY
            0x03 -> ByteBuffer.allocate(18).put(0, 0x70.toByte()) // REQUEST SENSE: no error
            0x12 -> ByteBuffer.allocate(36).apply { // INQUIRY: a removable direct-access device
                put(1, 0x80.toByte()); put(2, 2); put(3, 2); put(4, 31)
                position(8); put("STANDIN USB DRIVE       0001".toByteArray()); clear()
            }
            0x25 -> ByteBuffer.allocate(8).putInt((image.size / BLOCK - 1).toInt()).putInt(BLOCK).flip() // READ CAPACITY(10)
            0x28 -> ByteBuffer.allocate(blocks * BLOCK).also { image.read(lba * BLOCK, it); it.flip() } // READ(10)
            0x2a -> { writeOffset = lba * BLOCK; writeLeft = blocks * BLOCK; null } // WRITE(10)
            else -> { status = 1; null }
        }
        if (data != null && transferLength > 0) {
            data.limit(minOf(data.limit(), transferLength))
            replies.addLast(data)
        }
        val csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
        csw.putInt(0x53425355).putInt(tag).putInt(0).put(status.toByte()).flip()
        replies.addLast(csw)
    }
}

/** The drive's connection: bulk transfers go to the drive's image. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbDriveConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        UsbDrive.bulkTransfer(endpoint, buffer, offset, length)
}

/** UsbManager with the system's permission dialog: the request is kept until a run answers it. */
@Implements(UsbManager::class)
class ShadowUsbDriveManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        UsbDrive.permissionRequest = pi
    }
}
