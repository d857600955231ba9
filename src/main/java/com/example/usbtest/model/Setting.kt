package com.example.usbtest.model

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One line of the device's settings file (NAME=value): its description and the rules that its
 * row in ConstraintLayoutContent applies to an edit.
 */
class Setting(val name: String, val desc: String, val type: SettingType) {
    var value = ""
    var extDesc = ""
    var min = 0f
    var max = 0f
    var choiceList: MutableList<String> = mutableListOf()
    var default = ""
    // 0.dp means unset
    var width: Dp = 0.dp
    var action: ActionType? = null
    var regex: Regex? = null
    var trueMin = 0f
    var halt = false

    val defaultLongValue: Long
        get() = default.toLongOrNull() ?: 0L
    val maxLongValue: Long
        get() = max.toLong()
}
