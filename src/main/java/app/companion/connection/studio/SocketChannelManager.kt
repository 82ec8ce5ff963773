/*
 * Active studio channel over Socket.IO. connect builds an http URL, creates a socket with event
 * handlers, and points the HTTP client at the same base. Socket lifecycle events drive State
 * through updateState, with a retry limit in handleReconnect. Studio events pass through
 * SocketEventForwarder to the single SocketStudioChannel, which parses them and calls its
 * listener. sendJson emits the connection request, and its ack goes to handleConnectionResponse.
 * Preference get and set requests are answered directly from app config through acks.
 */
package app.companion.connection.studio

import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import app.input.touch.MessageRef
import io.vallavo.companion.app.AppContainer
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/**
 * playerId is used only by the HTTP client.
 */
class SocketChannelManager(playerId: String) : ActiveStudioChannelManager() {
    private var endPoint: StudioAddress? = null
    private var socket: Socket? = null
    /**
     * retryCount counts reconnect attempts before the first connect; reconnectCount counts them
     * after a connection was up.
     */
    private var retryCount = 0
    private var reconnectCount = 0
    /**
     * One transport instance serves every socket, so a listener set on it survives reconnects to
     * new endpoints.
     */
    private val listenerAdapter = SocketStudioChannel()
    private val apiClient: StudioHttpClient = StudioHttpClient(playerId)

    /**
     * Reconnecting to the current endpoint is a no-op. Any other endpoint closes the old socket
     * first. retryCount is reset for the new attempt.
     */
    override fun connect(endPoint: StudioAddress) {
        Log.i(TAG, "Connecting to " + endPoint.endpointKey)

        if (state != State.DISCONNECTED) {
            if (endPoint.isSameEndpoint(this.endPoint!!)) {
                Log.d(TAG, "Ignoring connect() to same address of current connection")
                return
            }

            closeSocket()
        }

        val url = buildUrl(endPoint)
        try {
            socket = createSocket(url.toURI())
        } catch (e: URISyntaxException) {
            throw IllegalStateException(e)
        }
        this.endPoint = endPoint

        apiClient.setBasePath(url.toString())

        retryCount = 0

        socket?.connect()
        updateState(State.CONNECTING)
    }

    /**
     * closeSocket removes handlers before disconnecting, so closing triggers no reconnecting
     * events here.
     */
    override fun disconnect() {
        if (state == State.DISCONNECTED) {
            Log.w(TAG, "Ignoring disconnect() on invalid state: $state")
        } else {
            closeSocket()
            updateState(State.DISCONNECTED)
        }
    }

    override fun getCurrentChannel(): StudioTransport {
        return listenerAdapter
    }

    /**
     * Socket.IO retries every 3000 ms. handleReconnect counts those attempts and closes the socket
     * to stop them. Studio events go to forwarders, and preference events are handled here.
     */
    private fun createSocket(uri: URI): Socket {
        val options = IO.Options()
        options.reconnection = true
        options.reconnectionDelay = 3000
        val socket = IO.socket(uri, options)

        socket.on("connect") { args -> onConnected() }

        socket.on("reconnecting") { args -> handleReconnect() }

        socket.on(
            "listenCommand",
            SocketEventForwarder("listenCommand")
        )

        socket.on("ppMessage", SocketEventForwarder("ppMessage"))

        socket.on(
            "ppConnectionAccepted",
            SocketEventForwarder(
                "ppConnectionAccepted"
            )
        )

        socket.on(
            "ppConnectionDeclined",
            SocketEventForwarder(
                "ppConnectionDeclined"
            )
        )

        socket.on("pp-pref-get") { args -> handlePreferenceGet(args) }

        socket.on("pp-pref-set") { args -> handlePreferenceSet(args) }

        return socket
    }

    private fun buildUrl(studioAddress: StudioAddress): URL {
        val sb = StringBuilder()
        sb.append("http://")
        sb.append(studioAddress.host)
        sb.append(":")
        sb.append(if (studioAddress.port != null) studioAddress.port else 9982)
        try {
            return URL(sb.toString())
        } catch (e: MalformedURLException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Expects [request with a non-empty "key", Ack]; any other shape is ignored without an ack.
     * Replies {"value": ...}.
     */
    private fun handlePreferenceGet(args: Array<out Any>) {
        if (args.size < 2) {
            return
        }

        val request = args[0] as? JSONObject
        if (request == null) {
            return
        }

        val key = request.optString("key")
        if (key.isEmpty()) {
            return
        }

        val ack = args[1] as? Ack
        if (ack == null) {
            return
        }

        val value = AppContainer.getInstance().config.getPreference(key)

        val response = JSONObject()
        response.put("value", value)
        ack.call(response)
    }

    /**
     * A missing or empty "value" is stored as null; for example, {"key":"k"} calls
     * setPreference("k", null). The ack is optional, and its reply is an empty object.
     */
    private fun handlePreferenceSet(args: Array<out Any>) {
        if (args.size < 2) {
            return
        }

        val request = args[0] as? JSONObject
        if (request == null) {
            return
        }

        val key = request.optString("key")
        if (key.isEmpty()) {
            return
        }

        val value = request.optString("value")

        val ack = args[1] as? Ack

        AppContainer.getInstance().config.setPreference(
            key, if (value.isEmpty()) null else value
        )

        ack?.call(JSONObject())
    }

    /**
     * A JSONObject first argument is returned as is, a String is parsed (and may throw
     * JSONException), and anything else gives null.
     */
    @Throws(JSONException::class)
    private fun parseJsonArgs(args: Array<out Any?>?): JSONObject? {
        if (args != null && args.isNotEmpty()) {
            val data = args[0] as? JSONObject
            if (data != null) {
                return data
            } else {
                val dataStr = args[0] as? String
                if (dataStr != null) {
                    return JSONObject(dataStr)
                }
            }
        }
        return null
    }

    private fun closeSocket() {
        val socket = this.socket
        if (socket != null) {
            socket.off()
            socket.disconnect()
            this.socket = null
        }
    }

    private fun onConnected() {
        updateState(State.CONNECTED)
    }

    /**
     * Allows one retry per phase. While CONNECTING, the first event sets retryCount to 1 and logs,
     * and the second gives up. After CONNECTED, the first event sets RECONNECTING with
     * reconnectCount 1, and the next raises it to 2 and gives up.
     */
    private fun handleReconnect() {
        val currentState = state
        if (currentState == State.CONNECTING) {
            retryCount++
            // Let SocketIOClient retry
            if (retryCount > 1) {
                Log.i(TAG, "Giving up connection")
                closeSocket()
                updateState(State.DISCONNECTED)
            } else {
                Log.i(TAG, "Retry to connect $retryCount")
            }
        } else if (currentState == State.CONNECTED) {
            Log.i(TAG, "Reconnecting")
            reconnectCount = 1
            updateState(State.RECONNECTING)
        } else if (currentState == State.RECONNECTING) {
            reconnectCount++
            if (reconnectCount > 1) {
                Log.i(TAG, "Giving up to reconnect")
                closeSocket()
                updateState(State.DISCONNECTED)
            } else {
                Log.i(TAG, "Reconnecting $reconnectCount")
            }
        } else {
            Log.w(TAG, "Reconnecting on unexpected state: $currentState")
        }
    }

    private inner class SocketEventForwarder(
        private val eventName: String
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            listenerAdapter.dispatchEvent(eventName, args)
        }
    }

    private inner class SocketStudioChannel : StudioTransport() {

        /**
         * Needs an open socket, as after connect().
         */
        override fun sendJson(playerInfo: JSONObject) {
            socket!!.emit(
                "ppConnectionRequest",
                arrayOf<Any>(playerInfo),
                Ack { args -> handleConnectionResponse(this, this@SocketChannelManager, args) })
        }

        /**
         * Returns true whenever the state is CONNECTED, even if building the JSON fails; it
         * returns false in every other state, including RECONNECTING.
         */
        override fun sendEvent(msg: MessageRef): Boolean {
            var sent = false
            if (state == ActiveStudioChannelManager.State.CONNECTED) {
                sent = true
                try {
                    val data = JSONObject()
                    data.put(
                        "messageId", msg.messageId
                    )
                    data.put("value", msg.payload)

                    socket?.emit("ppMessage", data)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to write message into JSON", e)
                }
            }
            return sent
        }

        /**
         * Reads from the same base URL the socket uses.
         */
        override fun openStream(path: String): InputStream {
            return apiClient.openStream(path)
        }

        /**
         * Events are dropped while no listener is set. In "ppMessage", "messageId" is required (a
         * JSONException is logged) and "value" defaults to empty.
         */
        fun dispatchEvent(
            event: String,
            args: Array<out Any?>
        ) {
            val l = listener
            if (l == null) {
                return
            }

            if (event == "listenCommand") {
                try {
                    val command = parseJsonArgs(args)
                    if (command != null) {
                        l.onJson(command)
                    }
                } catch (e: RuntimeException) {
                    Log.w(TAG, "Failed to parse command", e)
                } catch (e: JSONException) {
                    Log.w(TAG, "Failed to parse command", e)
                }
            } else if (event == "ppMessage") {
                try {
                    val data = parseJsonArgs(args)
                    if (data != null) {
                        val id = data.getString("messageId")
                        val payload = data.optString("value")
                        l.onEvent(MessageRef(id, payload))
                    }
                } catch (e: RuntimeException) {
                    Log.w(TAG, "Failed to parse message", e)
                } catch (e: JSONException) {
                    Log.w(TAG, "Failed to parse message", e)
                }
            } else if (event == "ppConnectionAccepted") {
                try {
                    l.onHandshake(StudioTransport.Handshake.parse(parseJsonArgs(args)!!))
                } catch (e: JSONException) {
                    Log.e(TAG, "Failed to parse ConnectionAccepted notification body")
                }
            } else if (event == "ppConnectionDeclined") {
                l.onConnectionRejected()
            }
        }
    }

    private companion object {
        private const val TAG = "i"
        /**
         * Handles the ack of ppConnectionRequest; the first argument must be a JSONObject,
         * otherwise only a warning is logged. "approved": true gives an immediate handshake. False
         * or missing calls onConnected, so ConnectionManager shows WAITING until a later
         * ppConnectionAccepted event.
         */
        private fun handleConnectionResponse(
            self: SocketStudioChannel, outer: SocketChannelManager, respArgs: Array<out Any>?
        ) {
            val l = self.listener
            if (l != null) {
                if (respArgs != null && respArgs.isNotEmpty() && respArgs[0] is JSONObject) {
                    var respObj: JSONObject? = null
                    try {
                        respObj = outer.parseJsonArgs(respArgs)
                    } catch (e: JSONException) {
                        Log.e(TAG, "Failed to parse connection request response", e)
                    }

                    if (respObj != null) {
                        Log.i(TAG, "Response for ppConnectionRequest: $respObj")

                        val status = respObj.optBoolean("approved")
                        if (status) {
                            l.onHandshake(StudioTransport.Handshake.parse(respObj))
                        } else {
                            l.onConnected()
                        }
                    } else {
                        l.onConnected()
                    }
                } else {
                    Log.w(TAG, "Invalid response for ppConnectionRequest")
                }
            }
        }
    }
}
