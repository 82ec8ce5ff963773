/*
 * Keeps a newest-first list of up to four non-USB peers that the connection manager has tried or
 * used, and persists it as a JSON array in app settings. The list is loaded once at construction.
 * After that, the state listener feeds addRecent, which reorders the list, notifies registered
 * listeners and saves. Older settings that hold space-separated addresses are still read.
 */
package app.companion.connection.studio

import android.util.Log
import app.pie.AppSettings
import org.json.JSONArray
import org.json.JSONException

class RecentAddresses(private val config: AppSettings, private val connectionManager: ConnectionManager) {
    private val addresses: MutableList<Peer> = ArrayList()
    private val listeners: MutableList<Listener> = ArrayList()
    private val stateListener = object : ConnectionManager.StateListener {
        override fun onConnectionStateChanged(
            oldState: ConnectionManager.ConnectionState,
            newState: ConnectionManager.ConnectionState
        ) {
            // Only states that begin or complete a connection record the peer; a missing active
            // connection or a USB peer records nothing.
            val peer = connectionManager.activeConnection ?: return
            if (peer.isUsb) return
            when (newState) {
                ConnectionManager.ConnectionState.CONNECTING,
                ConnectionManager.ConnectionState.WAITING,
                ConnectionManager.ConnectionState.ACCEPTED -> addRecent(peer)
                else -> {
                }
            }
        }
    }

    init {
        loadRecent()
        connectionManager.addStateListener(stateListener)
    }

    /**
     * Exposes the backing list itself, so readers see later reorderings.
     */
    val recent: List<Peer>
        get() = this.addresses

    val latestAddress: String?
        get() = if (addresses.isEmpty()) null else addresses[0].address

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Example: with [A, B, C] and peer B, B is removed, refreshed from the peer and reinserted,
     * giving [B, A, C]; a new peer D gives [D, A, B, C], and a fifth new peer drops the last
     * entry. If the entry at index 0 already matches in all fields, nothing changes and listeners
     * are not called.
     */
    private fun addRecent(peer: Peer) {
        val index = indexOfAddress(peer.address)
        if (index == 0) {
            if (peer.sameAs(addresses[0])) return
            addresses[0].updateFrom(peer)
        } else if (index > 0) {
            val existing = addresses.removeAt(index)
            existing.updateFrom(peer)
            addresses.add(0, existing)
        } else {
            addresses.add(0, peer.copy())
        }
        // Keep at most four entries, newest first
        while (addresses.size > 4) addresses.removeAt(addresses.size - 1)
        for (listener in listeners) {
            listener.onChanged()
        }
        save()
    }

    /**
     * Linear scan that returns the first index whose address matches, or -1 when the list is empty
     * or has no match.
     */
    private fun indexOfAddress(address: String): Int {
        val lastIndex = addresses.size - 1
        var index = 0
        if (lastIndex >= 0) {
            while (true) {
                val next = index + 1
                if (addresses[index].address == address) return index
                if (next > lastIndex) break
                index = next
            }
        }
        return -1
    }

    private fun loadRecent() {
        val stored = config.recentAddresses
        if (stored != null && stored.isNotEmpty()) {
            // A leading bracket selects the JSON format written by save; on a parse error, entries
            // read before the failure are kept.
            if (stored.startsWith("[")) {
                try {
                    val array = JSONArray(stored)
                    for (i in 0 until array.length()) {
                        addresses.add(Peer.Factory.fromJson(array.getJSONObject(i)))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Failed to parse recent address: $stored", e)
                }
            } else {
                // Plain addresses separated by spaces
                val list = stored.split(" ".toRegex())
                for (address in list.dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    addresses.add(Peer(address, null, null))
                }
            }
        }
    }

    private fun save() {
        val array = JSONArray()
        for (peer in addresses) {
            array.put(peer.toJson())
        }
        config.recentAddresses = array.toString()
    }

    interface Listener {
        fun onChanged()
    }

    companion object {
        private const val TAG = "m"
    }
}
