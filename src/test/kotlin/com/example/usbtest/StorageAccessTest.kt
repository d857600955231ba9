package com.example.usbtest

import android.net.Uri
import com.example.usbtest.host.FolderDocumentsProvider
import com.example.usbtest.usb.usb.SingletonUsbOtg
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.PrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageAccessTest {
    @get:Rule
    val drive = TemporaryFolder()

    @Test
    fun readEditWriteRoundTripThroughTheDocumentTree() {
        drive.newFile("SETTINGS.TXT").writeText("DEVNAME=Склад\nPERIOD=15\n", charset("windows-1251"))
        val tree = FolderDocumentsProvider.serve(drive.root)
        SingletonUsbOtg.getInstance().usbOtgRoot = tree
        PrefsUtil.uriSet = setOf(tree.toString())
        device(0x744)

        FileUtil.readFile(tree)
        assertEquals("Склад", setting("DEVNAME").value)
        assertEquals("15", setting("PERIOD").value)

        setting("PERIOD").value = "30"
        FileUtil.writeFile()
        val lines = drive.root.resolve("SETTINGS.TXT").readLines(charset("windows-1251"))
        assertEquals(DeviceUtil.groupList.sumOf { it.list.size }, lines.size)
        assertEquals(listOf("DEVNAME=Склад", "LOCNAME=", "PERIOD=30"), lines.take(3))

        FileUtil.checkUriExists()
        assertEquals(tree, FileUtil.findExistUri())
        PrefsUtil.uriSet = setOf(Uri.parse(tree.toString().replace("drive", "gone")).toString())
        assertNull(FileUtil.findExistUri())
    }
}
