/*
 * Checks RecentAddresses, which records each studio address that ConnectionManager tries and keeps
 * the list in AppSettings. Six tries, one of them a repeat, must leave four entries with the
 * newest first. A second instance over the same preferences must read the same list back, together
 * with the Wi-Fi name stored for each entry.
 */
package app.companion.connection.studio

import android.app.Application
import android.content.Context
import app.pie.AppSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentAddressesTest {

    @Test
    fun keepsTheFourNewestStudiosFirstAndReadsThemBack() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recent", Context.MODE_PRIVATE)
        val config = AppSettings(prefs)
        // The app's own channels: socket.io for typed addresses (nothing listens there, so each
        // try only reaches CONNECTING) and the USB listener on a free port.
        val connections = ConnectionManager(JSONObject(), { "lab-wifi" }, SocketChannelManager(config.vallavoId), SocketServer(0))
        val recent = RecentAddresses(config, connections)

        // There are six tries and 9003 appears twice. The repeat moves 9003 to the front instead
        // of adding a second entry, and the limit of four drops 9001, the oldest.
        for (address in listOf("127.0.0.1:9001", "127.0.0.1:9002", "127.0.0.1:9003", "127.0.0.1:9004", "127.0.0.1:9005", "127.0.0.1:9003")) {
            connections.connectTo(StudioAddress.parse(address))
            connections.disconnect()
        }

        val expected = listOf("127.0.0.1:9003", "127.0.0.1:9005", "127.0.0.1:9004", "127.0.0.1:9002")
        assertEquals(expected, recent.recent.map { it.address })
        assertEquals("127.0.0.1:9003", recent.latestAddress)

        val reloaded = RecentAddresses(AppSettings(prefs), connections)
        assertEquals(expected, reloaded.recent.map { it.address })
        assertEquals("lab-wifi", reloaded.recent[0].ssid)
    }
}
