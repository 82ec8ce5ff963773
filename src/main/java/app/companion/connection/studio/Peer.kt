/*
 * Describes one connection target by address, optional network name and computer name, and
 * converts it to and from a JSON object. The literal address "USB" marks a cable connection. copy,
 * sameAs and updateFrom let a list keep one mutable entry per address and refresh that entry in
 * place.
 */
package app.companion.connection.studio

import org.json.JSONObject

class Peer(val address: String, ssid: String?, var computerName: String?) {
    var ssid: String? = ssid
        private set

    val isUsb: Boolean
        get() = "USB" == address

    fun copy(): Peer {
        return Peer(address, ssid, computerName)
    }

    /**
     * Compares all three fields, so an entry with the same address but a new computer name counts
     * as different.
     */
    fun sameAs(other: Peer): Boolean {
        return other.address == this.address &&
                other.ssid == this.ssid &&
                other.computerName == this.computerName
    }

    fun updateFrom(other: Peer) {
        this.ssid = other.ssid
        this.computerName = other.computerName
    }

    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("address", this.address)
        ssid?.let { obj.put("ssid", it) }
        computerName?.let { obj.put("computerName", it) }
        return obj
    }

    companion object Factory {
        fun fromJson(json: JSONObject): Peer {
            val address = json.optString("address")
            val ssid = json.optString("ssid")
            val computerName = json.optString("computerName")
            return Peer(address, ssid, computerName)
        }

        fun ofUsb(computerName: String?): Peer {
            return Peer("USB", null, computerName)
        }
    }
}
