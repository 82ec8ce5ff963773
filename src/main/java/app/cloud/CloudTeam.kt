/*
 * Holds a team's id, name, member count and description, and converts to and from JSON using the
 * same four keys.
 */
package app.cloud

import org.json.JSONObject

// 파일 경로: app/cloud/CloudTeam.kt
data class CloudTeam(
    val id: String,
    val name: String,
    val memberCount: Int,
    val description: String
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("name", name)
        json.put("memberCount", memberCount)
        json.put("description", description)
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): CloudTeam {
            val id = json.getString("id")
            val name = json.optString("name")
            // Only id is required here: a missing memberCount defaults to 1, and a missing name or
            // description does not throw.
            val memberCount = json.optInt("memberCount", 1)
            val description = json.optString("description")

            return CloudTeam(
                id = id,
                name = name,
                memberCount = memberCount,
                description = description
            )
        }
    }
}
