/*
 * Pairs a cloud resource id with its URL; fromJson requires both keys as strings and throws
 * JSONException when either is missing.
 */
package app.cloud

import org.json.JSONObject

// 파일 경로: app/cloud/CloudResource.kt
data class CloudResource(
    val id: String,
    val url: String
) {
    companion object {
        fun fromJson(json: JSONObject): CloudResource {
            val id = json.getString("id")
            val url = json.getString("url")

            return CloudResource(
                id = id,
                url = url
            )
        }
    }
}
