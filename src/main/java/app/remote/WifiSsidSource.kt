/*
 * Reads the SSID from the WifiManager connection info. It returns null when the manager, the info
 * or the SSID is missing, or when the SSID is reported as "<unknown ssid>". Surrounding double
 * quotes are stripped, so "\"Home\"" becomes Home.
 */
package app.remote

import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

class WifiSsidSource(private val wifiManager: WifiManager?) : SsidSource {
    override fun getSsid(): String? {
        val wifiManager = wifiManager ?: return null
        val connectionInfo: WifiInfo? = wifiManager.connectionInfo
        if (connectionInfo == null) {
            return null
        }
        var ssid: String? = connectionInfo.ssid
        if ("<unknown ssid>" == ssid) {
            return null
        }
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        return ssid
    }
}
