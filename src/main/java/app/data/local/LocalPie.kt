/*
 * Holds one stored pie's identity and metadata, and converts it to and from the JSON object kept
 * in the pie index. Every checksum change, including the one made during construction, sets
 * modifiedDate to now. The JSON constructor then replaces that with the saved time. sourceUrl
 * falls back to the URL inside the remote descriptor's JSON.
 */
package app.data.local

import app.companion.connection.studio.StudioPieDescriptor
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class LocalPie(val id: String, val name: String, checksum: String) {
    var modifiedDate: Date = Date()
        private set
    var checksum: String = ""
        private set
    var sourceUrl: String? = null
    var remoteDescriptor: StudioPieDescriptor? = null

    init {
        updateChecksum(checksum)
    }

    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("id", jsonObject.getString("name")),
        jsonObject.getString("name"),
        jsonObject.optString("checksum")
    ) {
        // getLong throws when modifiedTime is missing, so such an entry can't be built, and
        // LocalPieManager.loadIndex skips it.
        modifiedDate = Date(jsonObject.getLong("modifiedTime"))
        // null when the key is missing, so the descriptor's URL can be used instead
        sourceUrl = jsonObject.optString("sourceUrl", null)
        val descriptorJson = jsonObject.optJSONObject("remotePieDescriptor")
        if (descriptorJson != null) {
            remoteDescriptor = StudioPieDescriptor.fromJson(descriptorJson)
            // The descriptor's URL is used only when the top level has none.
            if (sourceUrl == null && descriptorJson.has("sourceUrl")) {
                sourceUrl = descriptorJson.optString("sourceUrl")
            }
        }
    }

    fun updateChecksum(checksum: String) {
        // Setting a checksum also counts as a modification, so the date moves forward with each
        // new content.
        modifiedDate = Date()
        this.checksum = checksum
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("id", id)
            jsonObject.put("name", name)
            jsonObject.put("modifiedTime", modifiedDate.time)
            // A null URL leaves the key out, and reading an absent key gives null again.
            if (sourceUrl != null) jsonObject.put("sourceUrl", sourceUrl)
            jsonObject.put("checksum", checksum)
            if (remoteDescriptor != null) {
                jsonObject.put("remotePieDescriptor", remoteDescriptor!!.toJson())
            }
        } catch (ex: JSONException) {
            // JSONException is rethrown unchecked, so callers of toJson need no handler.
            throw RuntimeException(ex)
        }
        return jsonObject
    }
}
