/*
 * Base for the passive channel. Subclasses implement start, stop and getChannel, and report
 * progress only through setState, which notifies registered listeners in order.
 */
package app.companion.connection.studio

import java.util.concurrent.CopyOnWriteArrayList

abstract class PassiveChannelManager {

    enum class PassiveChannelState {
        STOPPED,

        LISTENING,

        CONNECTING,

        CONNECTED
    }

    interface PassiveStateListener {
        fun onStateChanged(oldState: PassiveChannelState, newState: PassiveChannelState)
    }

    private val listeners: MutableList<PassiveStateListener> = CopyOnWriteArrayList()
    private var currentState: PassiveChannelState = PassiveChannelState.STOPPED

    fun addListener(listener: PassiveStateListener) {
        listeners.add(listener)
    }

    val state: PassiveChannelState
        get() = currentState

    abstract fun start()
    abstract fun stop()
    abstract fun getChannel(): StudioTransport?

    protected fun setState(newState: PassiveChannelState){
        val oldState = currentState
        currentState = newState
        for(listener in listeners){
            listener.onStateChanged(oldState, newState)
        }
    }
}
