/*
 * Room row holding, per pie revision, cache presence, size, an offline-resources flag and a last
 * access Date.
 */
package app.cloud.pie

import androidx.room.Entity
import androidx.room.ForeignKey
import java.util.Date

/**
 * One row per (pieId, revisionNo). Inserting requires an existing CloudPie id, and the row
 * cascades away with it.
 */
@Entity(
    primaryKeys = ["pieId", "revisionNo"],
    foreignKeys = [
        ForeignKey(
            entity = CloudPie::class,
            parentColumns = arrayOf("id"),
            childColumns = arrayOf("pieId"),
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * With the composite key, a second row with the same pieId and revisionNo conflicts instead of
 * adding a row.
 */
data class CloudPieRevision(
    val pieId: String,
    val revisionNo: Int,
    val hasCache: Boolean,
    val size: Int,
    val offlineResources: Boolean,
    val lastAccessDate: Date
)
