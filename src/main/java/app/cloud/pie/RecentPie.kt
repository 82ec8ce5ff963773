/*
 * One row per pie id, stored in column pie_id, holding an open date that Room stores through
 * DateTypeConverter.
 */
package app.cloud.pie

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Date

@Entity
@TypeConverters(value = [DateTypeConverter::class])
data class RecentPie(@PrimaryKey @ColumnInfo(name = "pie_id") val id: String, val openDate: Date)
