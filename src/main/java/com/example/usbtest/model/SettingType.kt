package com.example.usbtest.model

enum class SettingType {
    Integer,
    Float,
    IP,
    String,
    Boolean,
    Choice,
    ChoiceString,
    Button,
    Header,
    ReadOnly
}
