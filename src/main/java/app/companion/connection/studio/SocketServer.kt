/*
 * Listens on a TCP port for one client at a time and exposes that client's RpcChannel as the
 * active transport. start opens a server socket and accepts on a background thread; the first
 * client whose streams open closes the server socket and moves the state from LISTENING to
 * CONNECTED. When the client drops on its own, onDisconnected returns to STOPPED and starts
 * listening again, while stop closes the acceptor or the client. start, handleAccepted and
 * onDisconnected synchronize on the server.
 */
package app.companion.connection.studio

import android.util.Log
import io.vallavo.core.utils.PPIOUtils
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * A component to accept only one connection request from a client at a time.
 */
internal class SocketServer(private val port: Int) : PassiveChannelManager() {
    private var acceptor: SocketAcceptor? = null
    private var activeClient: ClientConnection? = null
    override fun getChannel(): StudioTransport? = activeClient?.channel

    override fun start() {
        synchronized(this) {
            // Start only from STOPPED; a call made while listening or connected is ignored.
            if (state != PassiveChannelState.STOPPED) {
                Log.w(TAG, "Ignoring start() on invalid state($state)")
                return

            }

            setState(PassiveChannelState.LISTENING)
            Log.d(TAG, "Creating ServerSocket")
            // If the socket cannot be opened, for example because the port is in use, the state
            // falls back to STOPPED.
            val socketAcceptor = try {
                SocketAcceptor(port)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to create server socket", e)
                setState(PassiveChannelState.STOPPED)
                return

            }
            Log.i(TAG, "Starting accepting connection")
            acceptor = socketAcceptor
            // acceptOne blocks, so it runs on its own thread and reports back through
            // handleAccepted.
            thread { handleAccepted(socketAcceptor.acceptOne()) }
        }
    }

    override fun stop() {
        when (state) {
            PassiveChannelState.LISTENING -> {
                Log.i(TAG, "Stopping")
                // Closing the server socket makes the blocked accept fail, which ends the accept
                // thread with a null client and the STOPPED state.
                acceptor?.close()
            }
            PassiveChannelState.CONNECTED -> {
                Log.i(TAG, "Disconnecting")
                // Closing the client calls onDisconnected with true, so listening does not
                // restart.
                activeClient?.close()
            }
            else -> Log.w(TAG, "Ignoring stop() on invalid state($state)")
        }
    }

    private fun handleAccepted(client: ClientConnection?) {
        synchronized(this@SocketServer) {
            acceptor = null
            if (client != null) {
                Log.d(TAG, "Channel with client created")
                client.onClosed = ::onDisconnected
                activeClient = client
                setState(PassiveChannelState.CONNECTED)
                return
            }
            Log.d(TAG, "ConnectionAcceptor ended without connection")
            setState(PassiveChannelState.STOPPED)
        }
    }

    /**
     * stopRequested is false when the channel reported an error, and that case triggers a fresh
     * start() after the lock is released.
     */
    private fun onDisconnected(stopRequested: Boolean) {
        Log.d(TAG, "Disconnected. stopRequested=$stopRequested")
        synchronized(this) {
            activeClient?.onClosed = null
            activeClient = null
            setState(PassiveChannelState.STOPPED)
        }
        if (!stopRequested) {
            start()
        }
    }

    private class ClientConnection(
        private val socket: Socket,
        val channel: RpcChannel
    ) :
        RpcChannel.ErrorListener {
        var onClosed: ((Boolean) -> Unit)? = null

        private var closed = false

        init {
            channel.setErrorListener(this)
        }

        /**
         * The closed flag keeps an error reported after close() from closing again or signalling a
         * second disconnect.
         */
        override fun onError(e: IOException) {
            if (!closed) {
                channel.close()
                PPIOUtils.closeQuietly(socket)
                onClosed?.invoke(false)
            }
        }

        fun close() {
            closed = true
            channel.close()
            PPIOUtils.closeQuietly(socket)
            onClosed?.invoke(true)

        }
    }

    private class SocketAcceptor @Throws(IOException::class) constructor(port: Int) {
        private val serverSocket: ServerSocket = ServerSocket(port)

        private fun acceptClient(socket: ServerSocket): ClientConnection? {
            Log.d(TAG, "Listening on port 9981")
            var clientSocket: Socket
            // Loops until a client's streams and RpcChannel are built. A client that fails setup
            // is closed and accept is retried, while an accept failure, such as one after close(),
            // returns null.
            while (true) {
                try {
                    clientSocket = socket.accept()
                } catch (e: IOException) {
                    Log.d(TAG, "Waiting stopped", e)
                    return null
                }
                Log.i(TAG, "New connection from ${clientSocket.inetAddress}")
                try {
                    val inputStream = clientSocket.getInputStream()
                    val outputStream = clientSocket.getOutputStream()
                    val channel = RpcChannel(inputStream, outputStream)
                    return ClientConnection(clientSocket, channel)
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed to initialize RPC streams. Listening again", e)
                    PPIOUtils.closeQuietly(clientSocket)
                }
            }
        }

        fun acceptOne(): ClientConnection? {
            val client = acceptClient(serverSocket)
            if (client != null) {
                PPIOUtils.closeQuietly(serverSocket)
            }
            return client
        }

        fun close() {
            PPIOUtils.closeQuietly(serverSocket)
        }
    }

    companion object {
        private const val TAG = "o"
    }
}
