/*
 * Platform helpers that read the device clock through Calendar and System, uppercase text with
 * English rules, and name the platform as Android.
 */
package io.vallavo.core.utils

import java.util.Calendar
import java.util.Locale

object DeviceUtils {

    fun getCurrentDateTime(): Array<Int> {
        val calendar = Calendar.getInstance()
        // Returns six fields in the default time zone, in this order: year, month 1 to 12, day,
        // hour 0 to 23, minute and second.
        return arrayOf(
            calendar.get(Calendar.YEAR),        // Year
            calendar.get(Calendar.MONTH) + 1,   // Month (0-based, so adding 1)
            calendar.get(Calendar.DAY_OF_MONTH),// Day of Month
            calendar.get(Calendar.HOUR_OF_DAY), // Hour (24-hour format)
            calendar.get(Calendar.MINUTE),      // Minute
            calendar.get(Calendar.SECOND)       // Second
        )
    }

    fun getTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    fun toUpperCaseEnglish(value: String): String {
        // A fixed locale keeps the result the same on devices whose default locale has other
        // casing rules.
        return value.uppercase(Locale.ENGLISH)
    }

    fun getPlatform(): String {
        return "Android"
    }
}
