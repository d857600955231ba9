package com.example.usbtest.model

class SettingGroup(val groupName: String, val list: MutableList<Setting>) {
    var headSetting: Setting? = null
}
