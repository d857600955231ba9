package com.example.usbtest

import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DeviceRulesTest {

    @Test
    fun pidBitsNameTheLineAndModules() {
        val names = mapOf(
            0x744 to "EClerk-Eco-M-RHTC-11-WiFi",
            0xF744 to "EClerk-Eco-M-RHTC-11-WiFi", // bits above the twelve variants are not read
            0x401 to "EClerk-Eco-M-RHT-01-RS",
            0xC03 to "IVIT-M-E",
            0xC81 to "DVT-03-RS",
            0x803 to "GW-RS/E",
            0x852 to "GW-BT/E-1",
            0x001 to "error",
        )
        for ((pid, name) in names) {
            DeviceUtil.pid = pid
            DeviceUtil.parsePid()
            assertEquals("pid 0x${pid.toString(16)}", name, DeviceUtil.getDeviceName())
        }
    }

    @Test
    fun groupsFollowTheLine() {
        device(0x744)
        assertEquals(listOf("Общие настройки", "Настройка Wi-Fi", "Настройка сигнализации"), DeviceUtil.groupList.map { it.groupName })
        device(0xC03)
        assertEquals(listOf("Настройка послед. порта", "Настройка TCP/IP"), DeviceUtil.groupList.map { it.groupName })
        device(0x803)
        assertEquals(
            listOf("Настройка послед. порта", "Настройка TCP/IP", "Настройка синхронизации времени", "Настройка MQTT-клиента", "Добавить устройство"),
            DeviceUtil.groupList.map { it.groupName }
        )
        assertEquals(30, DeviceUtil.gtElementList.size)
        assertEquals(listOf("GW29", "ID29", "S29"), DeviceUtil.gtElementList[29].list.map { it.name })
        assertEquals(3, SpecUtil.gtSpecList.size)
        assertEquals(1, DeviceUtil.groupList.flatMap { it.list }.count { it.name == "MQTT_HOST" }) // an MQTT gateway

        device(0x401) // an ECO without CO2 has no CO2 info row, the next one with CO2 has it again
        assertFalse(DeviceUtil.infoList.any { it.name == "CO2" })
        device(0x744)
        assertEquals("CO2", DeviceUtil.infoList[4].name)
    }

    @Test
    fun parseKeepsTextBeforeACommaAndMovesSerialAndFirmwareIntoInfo() {
        device(0x803)
        FileUtil.parseFile(listOf("SERIAL_NUM=22050007", "MAINFW_VERSION=1.13", "MQTT_TOPIC=/user/data,1", "ID05=17", "[S0]Q1=3,0,2"))
        assertEquals("/user/data", setting("MQTT_TOPIC").value)
        assertEquals("17", setting("ID05").value)
        assertEquals("3,0,2", SpecUtil.gtSpecList[0].queryList[1].list[0].value)
        assertEquals("22050007", DeviceUtil.infoList.first { it.name == "SERIAL" }.value)
        assertEquals("1.13", DeviceUtil.infoList.first { it.name == "VER" }.value)
        assertFalse(DeviceUtil.groupList[0].list.any { it.name == "SERIAL_NUM" || it.name == "MAINFW_VERSION" })
    }
}
