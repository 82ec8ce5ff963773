/*
 * Turns a logged-in session (server, token, user identity, team support flag and teams) into a
 * JSON string and back. toJson and fromJson are mirror images. The server is left out when it
 * equals the default, and restored as the default when absent. Teams and the team-support flag are
 * optional on read.
 */
package app.cloud

import org.json.JSONArray
import org.json.JSONObject

data class CloudLoginInfo(
    val server: CloudServer,
    var token: String,
    val userId: String,
    val username: String,
    val email: String,
    val supportTeams: Boolean,
    val teams: List<CloudTeam>
) {

    fun toJson(): String {
        return JSONObject().apply {
            put("userId", userId)
            put("username", username)
            put("email", email)
            put("token", token)
            put("supportTeams", supportTeams)
            // Skipping the default server keeps the JSON smaller. fromJson maps a missing "server"
            // key back to CloudServer.defaultServer, so a round trip still yields the default.
            if (server != CloudServer.defaultServer) {
                put("server", server.toJson())
            }
            // Always written, so an empty team list becomes [] rather than a missing key.
            put("teams", JSONArray().also { jsonArray ->
                teams.forEach { jsonArray.put(it.toJson()) }
            })
        }.toString()
    }

    companion object {

        /**
         * A missing "teams" array yields an empty list, and a missing "supportTeams" yields false.
         * A missing userId, username, email or token makes getString throw JSONException.
         */
        fun fromJson(string: String): CloudLoginInfo {
            val jsonObject = JSONObject(string)
            val jsonServer = jsonObject.optJSONObject("server")
            val cloudServer = if (jsonServer != null) {
                CloudServer.fromJson(jsonServer)
            } else {
                CloudServer.defaultServer
            }
            val teams = mutableListOf<CloudTeam>()
            val teamsArray = jsonObject.optJSONArray("teams")
            if (teamsArray != null) {
                for (i in 0 until teamsArray.length()) {
                    teams.add(CloudTeam.fromJson(teamsArray.getJSONObject(i)))
                }
            }
            val userId = jsonObject.getString("userId")
            val username = jsonObject.getString("username")
            val email = jsonObject.getString("email")
            val token = jsonObject.getString("token")
            val supportTeams = jsonObject.optBoolean("supportTeams", false)
            return CloudLoginInfo(
                server = cloudServer,
                userId = userId,
                username = username,
                email = email,
                token = token,
                supportTeams = supportTeams,
                teams = teams
            )
        }
    }
}
