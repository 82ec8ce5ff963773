/*
 * Room turns each Date into getTime and back; null stays null both ways.
 */
package app.cloud.pie

import androidx.room.TypeConverter
import java.util.Date

/**
 * Room converter named by the row classes' @TypeConverters: dates are kept as epoch milliseconds.
 */
class DateTypeConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}
