/*
 * Holds one cloud project parsed from a JSON object. fromJson reads each field by key and passes
 * the two timestamp strings to DateFormatter.parseIso8601.
 */
package app.cloud

import app.ui.DateFormatter
import java.util.Date
import org.json.JSONObject

// 파일 경로: app/cloud/CloudProject.kt
data class CloudProject(
    val id: String,
    val name: String,
    val type: String,
    val pieCount: Int,
    val description: String,
    val createdAt: Date,
    val updatedAt: Date
) {
    /**
     * Only the exact, case-sensitive type string "private" counts; any other value returns false.
     */
    fun isPrivate(): Boolean = type == "private"

    companion object {
        /**
         * Every key is read with a get accessor, so a missing or wrongly typed key makes org.json
         * throw JSONException instead of supplying a default.
         */
        fun fromJson(json: JSONObject): CloudProject {
            val id = json.getString("id")
            val name = json.getString("name")
            val description = json.getString("description")
            val type = json.getString("type")
            val pieCount = json.getInt("pieCount")
            val createdAt = DateFormatter.parseIso8601(json.getString("createdAt"))
            val updatedAt = DateFormatter.parseIso8601(json.getString("updatedAt"))

            return CloudProject(
                id = id,
                name = name,
                type = type,
                pieCount = pieCount,
                description = description,
                createdAt = createdAt,
                updatedAt = updatedAt
            )
        }
    }
}
