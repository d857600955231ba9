package com.example.usbtest

object Cmn {
    /** The time zone hour as the field's text, within NTP_TZHOUR's -12..12. */
    fun getTimeZone(hour: Int): String = hour.coerceIn(-12, 12).toString()
}

object PStr {
    /** No device in this app has a temperature correction table, so the entered value stands. */
    fun evalTemp(threshold: Float, temp: Double): Double = temp
}

/** The number as text without trailing zeros: 7.0 gives "7", 7.50 gives "7.5". */
fun Double.toZT(): String = toBigDecimal().stripTrailingZeros().toPlainString()
