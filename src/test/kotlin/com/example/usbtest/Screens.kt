package com.example.usbtest

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.host.UsbDrive
import com.example.usbtest.utils.DeviceUtil
import java.io.File

/** Starts the app as a user does, with a sample device's drive attached. */
fun ComposeTestRule.startWith(pid: Int, sample: String, version: String = "1.13", permitted: Boolean = true): ActivityScenario<MainActivity> {
    DeviceUtil.isSwitchChecked.value = false // the page that a new process starts on
    UsbDrive.attach(pid, version, File("stubs/samples/$sample").readText(UsbDrive.charset), permitted)
    return ActivityScenario.launch(MainActivity::class.java).also { waitForIdle() }
}

/** The text field of the settings row with this description. */
fun ComposeTestRule.field(desc: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasAnySibling(hasText(desc)))

/** The switch of the settings row with this description. */
fun ComposeTestRule.switch(desc: String): SemanticsNodeInteraction = onNode(isToggleable() and hasAnySibling(hasText(desc)))

/** Reads the device's line from its product id and builds its settings, as findDevice and then MainActivity do. */
fun device(pid: Int) {
    DeviceUtil.pid = pid
    DeviceUtil.parsePid()
    DeviceUtil.createInterface()
}

fun setting(name: String) = (DeviceUtil.groupList + DeviceUtil.gtElementList).flatMap { it.list }.first { it.name == name }

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        lateinit var found: MainActivity
        onActivity { found = it }
        return found
    }
