package app.cloud

// 파일 경로: app/cloud/CloudPieMetaData.kt
data class CloudPieMetaData(
    val id: String,
    val name: String,
    val serverAddress: String,
    val lastRevisionNo: Int,

    val shareable: Boolean,
    val accessedByPublicSharing: Boolean,
    val downloadAllowed: Boolean,

    val creatorId: String,
    val creatorFirstName: String?,
    val creatorLastName: String?,
    val creatorUserName: String,

    val personalSpace: Boolean,
    val projectId: String?,
    val projectName: String?
)
