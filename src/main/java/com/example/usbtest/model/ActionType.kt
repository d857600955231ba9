package com.example.usbtest.model

enum class ActionType {
    QrMacAddress,
    QrCloud
}
