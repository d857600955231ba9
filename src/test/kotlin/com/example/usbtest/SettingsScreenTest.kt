package com.example.usbtest

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.host.AppStart
import com.example.usbtest.host.QrCamera
import com.example.usbtest.utils.SpecUtil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun switchPage() {
        compose.switch("Настройки сбора данных").performClick()
        compose.waitForIdle()
    }

    @Test
    fun pagesFollowTheDeviceLineAndAnEditSurvivesAPageSwitch() {
        compose.startWith(0x744, "eco.txt")
        compose.field("Наимен. объекта").performTextReplacement("Склад 2")
        assertEquals("Склад 2", setting("DEVNAME").value)

        switchPage()
        compose.onNodeWithText("Общие настройки").assertDoesNotExist()
        compose.onNodeWithText("Настройка Wi-Fi").assertExists()
        compose.field("Название сети Wi-Fi").assertTextEquals("office")

        switchPage()
        compose.field("Наимен. объекта").assertTextEquals("Склад 2")
    }

    @Test
    fun choiceAndSwitchEditsLandInTheSetting() {
        compose.startWith(0xC03, "ivit.txt")
        compose.onNodeWithText("9600").performClick()
        compose.onNodeWithText("38400").performClick()
        assertEquals("5", setting("BAUDRATE").value)
        compose.onNodeWithText("38400").assertExists()

        switchPage()
        compose.switch("Режим автополучения настроек").performClick()
        assertEquals("1", setting("DHCP_MODE").value)
    }

    @Test
    fun numberFieldsCorrectTheirInput() {
        compose.startWith(0x744, "eco.txt")
        val cases = listOf(
            Triple("Период записи в архив, мин", "75", "60"), // Integer: above max gives max
            Triple("Период записи в архив, мин", "0", "1"), // Integer: nothing left gives the default
            Triple("Период записи в архив, мин", "1.5", "1"), // Integer: no whole number gives the default
            Triple("Период записи в архив, мин", "3000000000", "60"),
            Triple("Верхний порог, °C", ".", "0"), // Float: no number gives 0
            Triple("Верхний порог, °C", "80", "70.0"), // Float: above max gives max
            Triple("Верхний порог, °C", "3.", "3"), // Float: a trailing dot is dropped
        )
        for ((desc, input, expected) in cases) {
            compose.field(desc).performTextReplacement(input)
            compose.field(desc).assertTextEquals(expected)
        }
        assertEquals("3", setting("TUP").value)

        // An empty field keeps the last value in the setting
        compose.field("Верхний порог, °C").performTextReplacement("")
        assertEquals("3", setting("TUP").value)

        switchPage()
        compose.field("Врем. зона от UTC, часы").performTextReplacement("1530") // hours*100, within -12..12
        assertEquals("12", setting("NTP_TZHOUR").value)
        compose.field("Врем. зона от UTC, часы").performTextReplacement("1.5")
        assertEquals("0", setting("NTP_TZHOUR").value)
        compose.field("IP-адрес для запросов").performTextReplacement("192.168.1.10") // IP: a whole address
        compose.field("IP-адрес для запросов").assertTextEquals("192.168.1.10")
        assertEquals("192.168.1.10", setting("PING_IP").value)
        compose.field("IP-адрес для запросов").performTextReplacement("255.255.255.2551") // cut to max 15
        assertEquals("255.255.255.255", setting("PING_IP").value)
        compose.field("IP-адрес для запросов").assertTextEquals("255.255.255.255")
    }

    @Test
    fun floatFieldsGetADecimalKeyboardAndIntegerFieldsADigitOne() {
        compose.startWith(0x744, "eco.txt")
        fun inputType(desc: String): Int {
            compose.field(desc).performClick()
            compose.waitForIdle()
            val info = EditorInfo()
            (compose.field(desc).fetchSemanticsNode().root as ViewRootForTest).view.onCreateInputConnection(info)
            return info.inputType
        }
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, inputType("Верхний порог, °C"))
        assertEquals(InputType.TYPE_CLASS_NUMBER, inputType("Период записи в архив, мин"))
    }

    @Test
    fun cloudQrFillsLoginAndPassword() {
        val scenario = compose.startWith(0x744, "eco.txt")
        switchPage()
        compose.onNodeWithText("Run").performClick()
        QrCamera.scan(scenario.activity, "relsibcloud:1:login7:pass7")
        compose.waitForIdle()
        assertEquals("login7", setting("RELSIBCLOUD_LOGIN").value)
        assertEquals("pass7", setting("RELSIBCLOUD_PWD").value)

        compose.onNodeWithText("Run").performClick()
        QrCamera.close(scenario.activity)
        assertEquals("Отмена", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sensorQrFillsTheGatewayDeviceAndAWrongCodeOnlyToasts() {
        val scenario = compose.startWith(0x852, "gateway-bt-cloud.txt")
        compose.onNodeWithText("Run").performClick()
        QrCamera.scan(scenario.activity, "RELSIB\nSensor 7\n12345\nAA:BB:CC:DD:EE:FF\n")
        compose.waitForIdle()
        assertEquals("Sensor 7", setting("NAME00").value)
        assertEquals("AABBCCDDEEFF", setting("MAC00").value)
        compose.field("Наименование прибора").assertTextEquals("Sensor 7")

        compose.onNodeWithText("Run").performClick()
        QrCamera.scan(scenario.activity, "relsib\nOther\n1\nAABB")
        assertEquals("Ошибка считывания: неверный формат QR", ShadowToast.getTextOfLatestToast())
        assertEquals("Sensor 7", setting("NAME00").value)
    }

    @Test
    fun infoDialogShowsTypeAndSerial() {
        compose.startWith(0xC03, "ivit.txt")
        AppStart.topBarIcon(compose, 0)
        compose.onNodeWithText("Тип: IVIT-M-E", substring = true).assertExists()
        compose.onNodeWithText("Серийный номер: 21040015", substring = true).assertExists()
    }

    @Test
    fun specPageOfEthernetGatewayShowsTheFileValuesWithCommas() {
        compose.startWith(0x803, "gateway-rs-ethernet.txt")
        assertEquals("Counter,rev2", SpecUtil.gtSpecList[1].list[0].value)
        assertEquals("3,100,2", SpecUtil.gtSpecList[1].queryList[3].list[0].value)
        AppStart.topBarIcon(compose, 2)
        compose.onNodeWithText("Наименование: Meter", substring = true).assertExists()
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xhdpi")
    fun largeScreenIsLockedToLandscape() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals(0, scenario.activity.requestedOrientation)
        }
    }
}
