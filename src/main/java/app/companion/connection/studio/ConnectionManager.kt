/*
 * Keeps one studio connection over either an active network channel, started by connectTo, or a
 * passive USB channel, and merges both managers' states into one ConnectionState for listeners.
 * The passive manager starts listening at construction, and connectTo stops it. Whichever manager
 * connects, setStudioChannel attaches studioListener and sends playerInfo. The transport's replies
 * then move the state to WAITING or ACCEPTED and bind messageHub. channelType decides which
 * manager's events count. pauseChannels and resumeChannels work as a pair through the pending
 * flags.
 */
package app.companion.connection.studio

import android.util.Log
import app.input.touch.MessageRef
import app.remote.SsidSource
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * playerInfo is changed in place (connectTo writes its token) and sent unchanged each time a
 * channel connects.
 */
class ConnectionManager(
    private val playerInfo: JSONObject,
    private val wifiSsidResolver: SsidSource,
    private val activeChannelManager: ActiveStudioChannelManager,
    private val passiveChannelManager: PassiveChannelManager,
) {
    enum class ConnectionState {
        INIT,

        WAITING_USB,

        CONNECTING,

        WAITING,

        ACCEPTED,

        DECLINED,

        CONNECTION_FAILURE,

        DISCONNECTED;

        /**
         * ACCEPTED is included, but onConnectionRejected checks ACCEPTED first, so only CONNECTING
         * and WAITING end up DECLINED.
         */
        val isInProgress: Boolean
            get() = this == CONNECTING || this == WAITING || this == ACCEPTED

        /**
         * reconnect() acts only in these states.
         */
        val isFailed: Boolean
            get() = this == CONNECTION_FAILURE || this == DISCONNECTED || this == DECLINED
    }

    enum class ChannelType {
        ACTIVE,
        PASSIVE
    }


    interface StateListener {
        fun onConnectionStateChanged(oldState: ConnectionState, newState: ConnectionState)
    }

    /**
     * Stays null until a channel is chosen; connectTo sets ACTIVE, a passive connect sets PASSIVE,
     * and disconnect clears it.
     */
    var channelType: ChannelType? = null
        private set
    /**
     * For a passive link this is Peer.ofUsb(null); computerName is filled in when the handshake
     * arrives.
     */
    var activeConnection: Peer? = null
        private set
    /**
     * The last address given to connectTo, reused by resumeChannels and reconnect.
     */
    private var endPoint: StudioAddress? = null

    private var studioChannel: StudioTransport? = null
    /**
     * Set by pauseChannels and consumed once by resumeChannels.
     */
    private var pendingActiveReconnect = false
    private var pendingPassiveStart = false

    /**
     * Message hub that is bound to the studio channel once the connection is accepted.
     */
    val messageHub = StudioClient()
    private val stateListeners = CopyOnWriteArrayList<StateListener>()

    var connectionState: ConnectionState = ConnectionState.INIT
        private set

    /**
     * Cleared when disconnectChannels stops a live passive link, so disconnect() does not restart
     * listening; startPassiveMode sets it again.
     */
    private var passiveEnabled = true // initially

    private val activeListener =
        ActiveStudioChannelManager.StateListener { oldState, newState ->
            Log.d(TAG, "ActiveChannelManager state change $oldState -> $newState")
            // Active events are dropped while passive is in use or no channel is chosen.
            if (channelType != ChannelType.ACTIVE) {
                Log.d(
                    TAG,
                    "Ignoring ActiveStudioChannelManager.State change. currentChannelType=$channelType"
                )
                return@StateListener
            }

            if (newState == ActiveStudioChannelManager.State.CONNECTING) {
                changeState(ConnectionState.CONNECTING)
            } else if (newState == ActiveStudioChannelManager.State.CONNECTED) {
                // A socket connect alone does not change ConnectionState; it changes only after
                // the transport answers the player request.
                setStudioChannel(activeChannelManager.getCurrentChannel())
            } else if (newState == ActiveStudioChannelManager.State.DISCONNECTED) {
                // A drop before any reply counts as a failed attempt, and a drop after a reply
                // counts as a lost connection. In INIT or any failed state nothing changes.
                if (connectionState == ConnectionState.CONNECTING) {
                    changeState(ConnectionState.CONNECTION_FAILURE)
                } else if (connectionState == ConnectionState.WAITING || connectionState == ConnectionState.ACCEPTED) {
                    changeState(ConnectionState.DISCONNECTED)
                    messageHub.setTransport(null)
                }
            }
        }

    private val passiveListener =
        object : PassiveChannelManager.PassiveStateListener {
            override fun onStateChanged(
                oldState: PassiveChannelManager.PassiveChannelState,
                newState: PassiveChannelManager.PassiveChannelState
            ) {
                Log.d(TAG, "PassiveChannelManager state change $oldState -> $newState")
                // A passive connect takes over whatever channelType was set, reports CONNECTING,
                // and sends playerInfo if the channel exists.
                if (newState == PassiveChannelManager.PassiveChannelState.CONNECTED) {
                    channelType = ChannelType.PASSIVE
                    activeConnection = Peer.ofUsb(null)
                    changeState(ConnectionState.CONNECTING)
                    passiveChannelManager.getChannel()?.let { channel ->
                        setStudioChannel(channel)
                    }
                } else if (oldState == PassiveChannelManager.PassiveChannelState.CONNECTED && channelType == ChannelType.PASSIVE) {
                    changeState(ConnectionState.DISCONNECTED)
                }
            }
        }

    /**
     * Listeners are registered before start() so the first passive state change is observed.
     */
    init {
        activeChannelManager.addStateListener(activeListener)
        passiveChannelManager.addListener(passiveListener)
        passiveChannelManager.start()
    }

    fun addStateListener(listener: StateListener) {
        stateListeners.add(listener)
    }

    /**
     * Stops passive listening, marks the channel ACTIVE, records the peer with the current SSID,
     * and stores the token in playerInfo so the later connection request carries it.
     */
    fun connectTo(endPoint: StudioAddress) {
        Log.i(TAG, "Connecting to " + endPoint.endpointKey)

        if (passiveChannelManager.state != PassiveChannelManager.PassiveChannelState.STOPPED) {
            Log.d(TAG, "Stopping passive channel manager")
            passiveChannelManager.stop()
        }

        channelType = ChannelType.ACTIVE
        this.endPoint = endPoint
        this.activeConnection = Peer(endPoint.endpointKey, wifiSsidResolver.getSsid(), null)
        try {
            this.playerInfo.put("token", endPoint.token)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        activeChannelManager.connect(endPoint)
    }

    /**
     * Listeners are told about INIT while channelType still holds the old value. After a passive
     * disconnect, passiveEnabled is false, so listening is not restarted.
     */
    fun disconnect() {
        disconnectChannels()
        if (!isPassiveActive() && passiveEnabled) {
            Log.i(TAG, "Starting passive channel manager after disconnecting from active channel")
            passiveChannelManager.start()
        }
        changeState(ConnectionState.INIT)
        channelType = null
    }

    /**
     * Starts passive (USB) mode.
     * This disconnects any active connection and starts the passive channel manager.
     */
    fun startPassiveMode() {
        // Disconnect any active connection first
        if (channelType == ChannelType.ACTIVE) {
            // disconnect() moves the state to INIT first, then this method moves it on to
            // WAITING_USB.
            disconnect()
        }

        // Enable passive mode and start passive channel
        passiveEnabled = true
        // disconnect() may already have restarted the manager, so start only if it is still
        // stopped.
        if (passiveChannelManager.state == PassiveChannelManager.PassiveChannelState.STOPPED) {
            passiveChannelManager.start()
        }
        changeState(ConnectionState.WAITING_USB)
    }

    /**
     * Temporarily pauses the active channel, or the passive channel if it is enabled.
     */
    fun pauseChannels() {
        // In the active case the state is left to the active listener, which reports
        // CONNECTION_FAILURE or DISCONNECTED. If neither branch runs, nothing is pending.
        if (activeChannelManager.isActive) {
            pendingActiveReconnect = true
            activeChannelManager.disconnect()
        } else if (passiveEnabled) {
            pendingPassiveStart = true
            passiveChannelManager.stop()
            changeState(ConnectionState.INIT)
        }
    }

    /**
     * Resume any channels that were paused via [pauseChannels].
     */
    fun resumeChannels() {
        // Each flag is cleared after use, so a second resume does nothing.
        if (pendingPassiveStart) {
            passiveChannelManager.start()
            pendingPassiveStart = false
        }
        if (pendingActiveReconnect) {
            activeChannelManager.connect(endPoint!!)
            pendingActiveReconnect = false
        }
    }

    fun reconnect() {
        // Only a failed active connection is retried, to the stored endPoint.
        if (connectionState.isFailed && channelType == ChannelType.ACTIVE) {
            activeChannelManager.connect(endPoint!!)
        } else {
            Log.w(TAG, "Ignoring reconnect() on state=$connectionState channelType=$channelType")
        }
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    /**
     * Detaching the old channel keeps its late callbacks from driving state. The request sent here
     * is answered through studioListener.
     */
    private fun setStudioChannel(channel: StudioTransport) {
        studioChannel?.setListener(null)
        studioChannel = channel
        channel.setListener(studioListener)

        channel.sendJson(playerInfo)
    }

    /**
     * Repeats are ignored. Listeners run synchronously on the caller's thread, and the
     * copy-on-write list lets them add or remove listeners during the loop.
     */
    private fun changeState(newState: ConnectionState) {
        Log.d(TAG, "ConnectionManager.State changed $connectionState -> $newState")

        val oldState = connectionState
        if (newState != oldState) {
            this.connectionState = newState

            for (listener in stateListeners) {
                listener.onConnectionStateChanged(oldState, newState)
            }
        }
    }

    /**
     * The hub is unbound first so nothing more is sent to the closing transport. Which manager is
     * stopped depends on the passive state.
     */
    private fun disconnectChannels() {
        messageHub.setTransport(null)
        if (isPassiveActive()) {
            // Prevent passive manager from auto-restarting after this stop
            passiveEnabled = false
            passiveChannelManager.stop()
        } else {
            activeChannelManager.disconnect()
        }
    }

    /**
     * LISTENING and STOPPED both count as inactive.
     */
    private fun isPassiveActive(): Boolean {
        val state = passiveChannelManager.state
        return state == PassiveChannelManager.PassiveChannelState.CONNECTED || state == PassiveChannelManager.PassiveChannelState.CONNECTING
    }

    private val studioListener =
        object : StudioTransport.TransportListener {
            override fun onJson(command: JSONObject) {
                messageHub.notifyPlayRequested(command)
            }

            // The hub gets the protocol version and transport before ACCEPTED is announced, so
            // listeners reacting to ACCEPTED can already use it.
            override fun onHandshake(studioInfo: StudioTransport.Handshake) {
                Log.i(
                    TAG, "Connection accepted." +
                            " protocolVersion=" + studioInfo.protocolVersion +
                            " computerName=" + studioInfo.computerName
                )

                messageHub.setProtocolVersion(studioInfo.protocolVersion)
                messageHub.setTransport(studioChannel)

                // Update the peer information with the computer name
                activeConnection?.computerName = studioInfo.computerName

                changeState(ConnectionState.ACCEPTED)
            }

            // The request was delivered but not approved yet; approval comes later as a handshake.
            override fun onConnected() {
                changeState(ConnectionState.WAITING)
            }

            override fun onEvent(msg: MessageRef) {
                messageHub.notifyEvent(msg)
            }

            // A rejection after acceptance counts as DISCONNECTED, and one during setup as
            // DECLINED. In any other state there is no state change, but the channels are torn
            // down either way.
            override fun onConnectionRejected() {
                Log.d(TAG, "onConnectionRejected")
                if (connectionState == ConnectionState.ACCEPTED) {
                    changeState(ConnectionState.DISCONNECTED)
                } else if (connectionState.isInProgress) {
                    changeState(ConnectionState.DECLINED)
                }
                disconnectChannels()
            }
        }

    companion object {
        private const val TAG = "g"
    }
}
