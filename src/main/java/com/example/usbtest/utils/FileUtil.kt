/*
 * Reads a settings text file from a USB OTG drive into the shared device model and writes it back.
 * readFile lists the drive root into listfiles, picks the settings entry, keeps it in settings and
 * hands its windows-1251 lines to parseFile. parseFile copies values into the element lists held
 * by DeviceUtil and SpecUtil and moves identity fields into DeviceUtil.infoList. writeFile turns
 * the group list back into SETTINGS.TXT and needs settings from an earlier readFile. findExistUri
 * picks a stored tree URI from PrefsUtil that still resolves.
 */
package com.example.usbtest.utils

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.UsbApp
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.usb.usb.SingletonUsbOtg
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.Charset

object FileUtil {

    /**
     * Holds the root entries found by the last readFile; it is cleared at the start of each call.
     */
    val listfiles: MutableList<FileWrapper> = mutableListOf()

    /**
     * Set only by readFile; writeFile deletes this file after writing the new one.
     */
    lateinit var settings: DocumentFile

    @Throws(IOException::class)
    fun readFile(root: Uri) {
        listfiles.clear()
        OTGUtil.getDocumentFiles("otg:/", UsbApp.context) {
            listfiles.add(it)
        }
        // first throws NoSuchElementException when no name contains "sett" in any case, and name!!
        // throws if an entry has a null name.
        listfiles.first { it.name!!.contains("sett", true) }.let {
            settings = OTGUtil.getDocumentFile(it.path, UsbApp.context, false)!!
            val inputStream: InputStream = UsbApp.context.contentResolver.openInputStream(settings.uri)!!
            InputStreamReader(inputStream, Charset.forName("windows-1251")).readLines().let {
                parseFile(it)
            }
        }
    }

    /**
     * Each line is matched against every element name by substring, so one line can set several
     * elements, and a later matching line overwrites an earlier value. The value is the text after
     * the first "=" up to the first comma: "APN=internet,1" gives "internet". Without "=", indexOf
     * returns -1, so the whole line before its first comma is taken.
     */
    fun parseFile(list: List<String>) {
        list.forEach { item ->
            DeviceUtil.groupList.flatMap { it.list } .forEach{
                if(item.contains(it.name)) {
                    val index = item.indexOf("=", ignoreCase = true)
                    val value = item.substring(index + 1, item.length).substringBefore(",")
                    println("${it.name} = $value")
                    it.value = value
                }
            }
            if(DeviceUtil.GATEWAY) {
                DeviceUtil.gtElementList.flatMap { it.list } .forEach{
                    if(item.contains(it.name)) {
                        val index = item.indexOf("=", ignoreCase = true)
                        val value = item.substring(index + 1, item.length).substringBefore(",")
                        println("${it.name} = $value")
                        it.value = value
                    }
                }
            }

            // Spec values keep all text after "=", commas included. pidMap!! throws if the
            // "Ethernet" or "RelCloud" key is absent.
            if(DeviceUtil.GATEWAY && DeviceUtil.pidMap["Ethernet"]!! && !DeviceUtil.pidMap["RelCloud"]!!) {
                SpecUtil.gtSpecList.flatMap { it.list } .forEach{
                    if(item.contains(it.name)) {
                        val index = item.indexOf("=", ignoreCase = true)
                        val value = item.substring(index + 1, item.length)
                        println("SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }
            if(DeviceUtil.GATEWAY && DeviceUtil.pidMap["Ethernet"]!! && !DeviceUtil.pidMap["RelCloud"]!!) {
                // Same matching for the elements nested in each spec's queryList.
                SpecUtil.gtSpecList.flatMap { it.queryList } .flatMap { it.list } .forEach{
                    if(item.contains(it.name)) {
                        val index = item.indexOf("=", ignoreCase = true)
                        val value = item.substring(index + 1, item.length)
                        println("\"SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }
        }
        // When the device is neither a gateway nor DWT_IVIT, IMEI and ICCID are copied into
        // infoList, which gets "" when they are not found. They are then removed from the second
        // group.
        if(!DeviceUtil.GATEWAY && !DeviceUtil.DWT_IVIT) {
            val imei = DeviceUtil.groupList.flatMap { it.list }. find { it.name.contains("IMEI", true) }
            val iccid = DeviceUtil.groupList.flatMap { it.list } .find { it.name.contains("ICCID", true) }
            DeviceUtil.infoList.find { it.name == "IMEI" }?.value = imei?.value ?: ""
            DeviceUtil.infoList.find { it.name == "ICCID" }?.value = iccid?.value ?: ""
            // The size check keeps the index in range.
            if(DeviceUtil.groupList.size > 1) {
                DeviceUtil.groupList[1].list.remove(imei)
                DeviceUtil.groupList[1].list.remove(iccid)
            }

        } else {
            // Otherwise SERIAL and FW_VERSION fill the SERIAL and VER info entries and are removed
            // from the first group. The empty catches absorb the index error when groupList is
            // empty.
            val serial = DeviceUtil.groupList.flatMap { it.list } . find { it.name.contains("SERIAL", true) }
            val firmware = DeviceUtil.groupList.flatMap { it.list } . find { it.name.contains("FW_VERSION", true) }
            DeviceUtil.infoList.find { it.name == "VER" }?.value = firmware?.value ?: ""
            DeviceUtil.infoList.find { it.name == "SERIAL" }?.value = serial?.value ?: ""
            try {
                serial?.let {
                    DeviceUtil.groupList[0].list.remove(it)
                }
            } catch (_: Exception) {

            }
            try {
                firmware?.let {
                    DeviceUtil.groupList[0].list.remove(it)
                }
            } catch (_: Exception) {

            }

            // IMEI and ICCID are then read straight from the raw lines, ignoring case, and
            // trimmed. Lines without "=" are skipped, and the last matching line wins. A line
            // containing "SIM" also counts as ICCID.
            list.forEach {
                if(it.contains("IMEI", true)) {
                    val index = it.indexOf("=", ignoreCase = true)
                    if(index != -1) {
                        val value = it.substring(index + 1, it.length).substringBefore(",").trim()
                        DeviceUtil.infoList.find { it.name == "IMEI" }?.value = value
                    }
                }
                if(it.contains("ICCID", true) || it.contains("SIM", true)) {
                    val index = it.indexOf("=", ignoreCase = true)
                    if(index != -1) {
                        val value = it.substring(index + 1, it.length).substringBefore(",").trim()
                        DeviceUtil.infoList.find { it.name == "ICCID" }?.value = value
                    }
                }
            }
        }
        DeviceUtil.infoList.forEach {
            println("${it.name} = ${it.value}")
        }
    }
    @Throws(IOException::class)
    fun writeFile() {
        val sb = StringBuilder()
        // Each element becomes one name=value line. Elements that parseFile removed from groupList
        // are not written.
        DeviceUtil.groupList.flatMap { it.list } .forEach { item ->
            sb.append(item.name + "=${item.value}")
            sb.append("\n")
        }
        println(sb.toString())

        // The new file is written first. The old one (settings, which readFile must have
        // assigned, or this throws UninitializedPropertyAccessException) is deleted only once
        // that worked. The new one, named "SETTINGS (1).TXT" by the drive while the old one is
        // there, then takes the name SETTINGS.TXT.
        val file = DocumentFile.fromTreeUri(UsbApp.context, SingletonUsbOtg.getInstance().usbOtgRoot!!)!!
            .createFile("text/plain", "SETTINGS.TXT") ?: throw FileNotFoundException("SETTINGS.TXT")
        val outputStream: OutputStream = UsbApp.context.contentResolver.openOutputStream(file.uri)!!

        val pw = PrintWriter(outputStream.writer(Charset.forName("windows-1251")))
        pw.print(sb.toString())
        // close() flushes the buffered text to the stream. PrintWriter keeps its errors, so they
        // are asked for.
        pw.close()
        if (pw.checkError()) throw IOException("SETTINGS.TXT is not written")
        settings.delete()
        if (file.name != "SETTINGS.TXT") file.renameTo("SETTINGS.TXT")

    }

    /**
     * Only logs whether the drive root resolves to a tree and exists. Nothing is returned.
     */
    fun checkUriExists() {
        val dir =  DocumentFile.fromTreeUri(UsbApp.context, SingletonUsbOtg.getInstance().usbOtgRoot!!)
        println("DIR = ${dir != null} ${dir?.exists()}")
    }

    fun findExistUri(): Uri? {
        // Returns the first string, in uriSet's iteration order, whose tree document exists.
        // Returns null if none does or the set is empty.
        PrefsUtil.uriSet.forEach {
            val dir =  DocumentFile.fromTreeUri(UsbApp.context, Uri.parse(it))

            if(dir != null && dir.exists()) {
                return Uri.parse(it)
            }
        }

        return null
    }

}
