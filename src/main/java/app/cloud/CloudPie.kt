/*
 * Immutable summary of a cloud pie, built from a server JSONObject by parse. parse reads the
 * required fields, looks up the creator's display name in a UserDirectory and parses both
 * timestamps with DateFormatter.
 */
package app.cloud

import app.ui.DateFormatter
import java.text.ParseException
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

data class CloudPie(
    val id: String,
    val name: String,
    val description: String,
    val lastRevisionNo: Int,
    val creator: String?,
    val createdAt: Date,
    val updatedAt: Date
) {
    /**
     * A named companion, so Java callers reach parse as CloudPie.CloudPieFactory.parse.
     */
    companion object CloudPieFactory {
        /**
         * Required fields use get*, which throws JSONException when a field is missing or
         * mistyped. Date fields throw ParseException if parseIso8601 rejects them.
         */
        @Throws(ParseException::class, JSONException::class)
        fun parse(json: JSONObject, users: UserDirectory): CloudPie {
            val id = json.getString("id")
            val name = json.getString("name")
            val description = json.getString("description")
            val lastRevisionNo = json.getInt("lastRevisionNo")
            // Creator is null when creatorId does not resolve in users.
            val creator = users.getUserName(json.optString("creatorId"))
            val createdAt = DateFormatter.parseIso8601(json.getString("createdAt"))
            val updatedAt = DateFormatter.parseIso8601(json.getString("updatedAt"))
            // Fields are read in order, so the first missing or bad one throws and no CloudPie is
            // built.
            return CloudPie(id, name, description, lastRevisionNo, creator, createdAt, updatedAt)
        }
    }
}
