/*
 * Describes a cloud server and derives its API, login and SSO URLs from the stored address. The
 * companion supplies the built-in default server, resolves the current server from the app config
 * and reads servers from JSON. toJson writes the same five keys that fromJson reads, so a server
 * can be stored and restored.
 */
package app.cloud

import app.ui.JsonArrayHelper
import io.vallavo.companion.app.AppContainer
import org.json.JSONObject

/**
 * Cloud server.
 * - The API version depends on whether the server supports teams.
 */
// 파일 경로: app/cloud/CloudServer.kt
data class CloudServer(
    val address: String,
    val addressAliases: List<String>,
    val companyName: String,
    val supportTeam: Boolean,
    val supportSso: Boolean
) {
    /**
     * Plain concatenation: an address "A" with supportTeam false gives "A/api/v1", and with
     * supportTeam true gives "A/api/v2".
     */
    val apiUrlBase: String
        get() = address + if (supportTeam) "/api/v2" else "/api/v1"

    val ssoLoginUrl: String
        get() = "vallavo+login://sso?h=${address}"

    /**
     * The value of p is appended as the p query parameter without any encoding.
     */
    fun getLoginUrl(p: String): String {
        return address + "/login?p=" + p
    }

    fun isKnownAddress(address: String): Boolean {
        return address == this.address || addressAliases.contains(address)
    }

    /**
     * Compares only the main address, so a server whose alias equals the default address still
     * counts as custom.
     */
    val isCustomServer: Boolean
        get() = address != defaultServer.address

    companion object {
        val defaultServer = CloudServer(
            address = "https://cloud.vallavo.io",
            addressAliases = emptyList(),
            companyName = "VallaVo",
            supportTeam = true,
            supportSso = true
        )

        // Builds a development server for the given address
        private val serverFactory: (String) -> CloudServer = { address ->
            CloudServer(
                address = address,
                addressAliases = emptyList(),
                companyName = "VallaVo DEV",
                supportTeam = true,
                supportSso = true
            )
        }

        fun fromJson(json: JSONObject): CloudServer {
            val address = json.getString("address")
            val addressAliases = JsonArrayHelper.toStringList(json.getJSONArray("addressAliases"))
            val companyName = json.getString("companyName")
            val supportTeam = json.getBoolean("supportTeam")
            // Unlike the other keys, supportSso may be absent, in which case optBoolean reads it
            // as false.
            val supportSso = json.optBoolean("supportSso")

            return CloudServer(
                address = address,
                addressAliases = addressAliases,
                companyName = companyName,
                supportTeam = supportTeam,
                supportSso = supportSso
            )
        }

        val currentServer: CloudServer
            get() {
                val config = AppContainer.getInstance().config
                val address = config.cloudAddress
                // Any configured address, even one equal to the default, yields a factory server
                // with no aliases and with team and SSO support both enabled.
                return if (address != null) serverFactory(address) else defaultServer
            }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("address", address)
        json.put("addressAliases", JsonArrayHelper.toJsonArray(addressAliases))
        json.put("companyName", companyName)
        json.put("supportTeam", supportTeam)
        json.put("supportSso", supportSso)
        return json
    }
}
