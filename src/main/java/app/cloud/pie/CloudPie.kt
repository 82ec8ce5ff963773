package app.cloud.pie

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Room table keyed by id. CloudPieRevision rows point at this id, so deleting a pie also deletes
 * all its revisions.
 */
@Entity
@TypeConverters(value = [DateTypeConverter::class])
data class CloudPie(
    @PrimaryKey val id: String,

    val serverAddress: String,
    val orgPieId: String,
    val lastRevisionNo: Int,
    val name: String,
    val shareable: Boolean,
    val accessedByPublicSharing: Boolean,
    val updateLastRevision: Boolean,
    val creatorId: String,
    val creatorFirstName: String?,
    val creatorLastName: String?,
    val creatorUsername: String,
    val personalSpace: Boolean,
    val projectId: String?,
    val projectName: String?,
    val offlineAccess: Boolean,
    val passwordRequired: Boolean
)
