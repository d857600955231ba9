package com.example.usbtest.utils

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

/**
 * Specifications of the devices that an Ethernet gateway polls: a device's "Спецификация
 * устройства" choice (S00..S29, 0..2) names one of them. Their settings are named "[S<n>]..." and
 * keep the whole text after "=" from the file, commas included.
 */
object SpecUtil {

    class Specification(val name: String, val list: MutableList<Setting>, val queryList: MutableList<SettingGroup>) {
        override fun toString() = buildString {
            append(name)
            (list + queryList.flatMap { it.list }).forEach { append("\n${it.desc}: ${it.value}") }
        }
    }

    val gtSpecList = mutableListOf<Specification>()

    fun addSpecifications() {
        gtSpecList.clear()
        for (i in 0..2) {
            val queries = MutableList(4) { q ->
                SettingGroup("Запрос $q", mutableListOf(Setting("[S$i]Q$q", "Запрос $q (функция,адрес,количество)", SettingType.String)))
            }
            gtSpecList.add(Specification(
                "Спецификация $i",
                mutableListOf(Setting("[S$i]NAME", "Наименование", SettingType.String)),
                queries
            ))
        }
    }
}
