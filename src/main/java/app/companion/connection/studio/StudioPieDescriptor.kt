package app.companion.connection.studio

import java.io.File
import org.json.JSONObject

/**
 * Describes a pie from a Studio by studio id, context id and optional file path.
 */
data class StudioPieDescriptor(
    private val studioId: String,
    val contextId: String,
    private val filePath: String?
) {
    /**
     * Data class equality compares all three fields, including the private studioId and filePath.
     */
    fun isSameAs(other: StudioPieDescriptor): Boolean = other == this

    /**
     * Returns the file's name without its extension, e.g. "demo" for "/path/demo.pie". Null when no
     * path is set.
     */
    fun readFilePath(): String? = filePath?.let { File(it).nameWithoutExtension }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("studioId", studioId)
        json.put("contextId", contextId)
        // The key is left out when there is no path.
        filePath?.let { json.put("filePath", it) }
        return json
    }

    companion object Factory {
        /**
         * Returns null instead of throwing when studioId or contextId is missing.
         */
        fun fromJson(json: JSONObject): StudioPieDescriptor? {
            try {
                return StudioPieDescriptor(
                    json.getString("studioId"),
                    json.getString("contextId"),
                    if (json.isNull("filePath")) null else json.optString("filePath")
                )

            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Throws JSONException when contextId is missing. The studio id comes from the caller, not
         * the JSON.
         */
        fun fromJsonWithStudio(json: JSONObject, studioId: String): StudioPieDescriptor {
            return StudioPieDescriptor(
                studioId,
                json.getString("contextId"),
                if (json.isNull("filePath")) null else json.optString("filePath")
            )
        }
    }
}
