package com.example.usbtest

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.host.AppStart
import com.example.usbtest.host.UsbDrive
import com.example.usbtest.utils.DeviceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class UsbFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val help = "Подключите USB-накопитель прибора и разрешите доступ к нему"

    @Test
    fun startsWithPermittedDriveOnItsSettings() {
        compose.startWith(0x744, "eco.txt")
        assertEquals(0x744, DeviceUtil.pid)
        assertTrue(DeviceUtil.ECO)
        compose.onNodeWithText("Общие настройки").assertExists()
        compose.field("Наимен. объекта").assertTextEquals("Warehouse 1")
        compose.field("Верхний порог, °C").assertTextEquals("25")
    }

    @Test
    fun startsWithoutPermissionOnHelpThenReadsWhenGranted() {
        compose.startWith(0xC03, "ivit.txt", permitted = false)
        compose.onNodeWithText(help).assertExists()
        assertNotNull(UsbDrive.permissionRequest)

        UsbDrive.answerPermission(true)
        compose.waitForIdle()
        compose.field("Адрес прибора в сети").assertTextEquals("12")
    }

    @Test
    fun startsWithoutDriveOnHelp() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(help).assertExists()
    }

    @Test
    fun detachShowsHelpAndAttachReadsAgain() {
        compose.startWith(0x744, "eco.txt")
        UsbDrive.detach()
        compose.waitForIdle()
        compose.onNodeWithText(help).assertExists()

        UsbDrive.attach(0xC03, "1.13", "SLAVEID=33\n")
        UsbDrive.announceAttached()
        compose.waitForIdle()
        compose.field("Адрес прибора в сети").assertTextEquals("33")
    }

    @Test
    fun commandDialogAppendsTheShownCommandAndResetOnlyWithFactoryResetFromVersion113() {
        compose.startWith(0x744, "eco.txt", version = "1.13")
        AppStart.topBarIcon(compose, 1)
        compose.onNodeWithText("Удалить архив").performClick()
        compose.onNodeWithText("OK").performClick()
        assertTrue(UsbDrive.settingsText().endsWith("CO2TIMEDOWN=0\nCMD=2\n"))

        AppStart.topBarIcon(compose, 1) // a choice left by Cancel is not sent later
        compose.onNodeWithText("Удалить архив").performClick()
        compose.onNodeWithText("Отмена").performClick()
        AppStart.topBarIcon(compose, 1)
        compose.onNodeWithText("OK").performClick()
        assertTrue(UsbDrive.settingsText().endsWith("CMD=2\nCMD=1\n"))

        AppStart.topBarIcon(compose, 1)
        compose.onNodeWithText("Сброс на заводские настройки").performClick()
        compose.onNodeWithText("OK").performClick()
        assertTrue(UsbDrive.settingsText().endsWith("CMD=1\nCMD=6\nRESET2MANUFACTURERSETS=1\n"))
    }

    @Test
    fun commandOfNonEcoDeviceIsFactoryResetWithoutResetLineBefore113() {
        compose.startWith(0xC03, "ivit.txt", version = "1.12")
        AppStart.topBarIcon(compose, 1)
        compose.onNodeWithText("OK").performClick()
        assertTrue(UsbDrive.settingsText().endsWith("MODBUSTCPIP_KEEPALIVE=60\nCMD=6\n"))
    }
}
