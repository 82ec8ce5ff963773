/*
 * Runs a request/response and notification protocol over one input/output stream pair by wrapping
 * the streams in a frame channel that is started at construction. openStream sends a request frame
 * with a fresh id and blocks until FrameListener routes the matching response or error frame to
 * the waiting PendingResponse. Incoming notifications are decoded and passed to the transport
 * listener. Outgoing connection requests and messages go out as notification frames with UTF-8
 * JSON bodies, and read or write failures reach the ErrorListener set through setErrorListener.
 */
package app.companion.connection.studio

import android.util.Log
import app.pie.MessageChannel
import app.protocol.frame.ErrorResponseFrame
import app.protocol.frame.Frame
import app.protocol.frame.NotificationFrame
import app.protocol.frame.RequestFrame
import app.protocol.frame.ResponseFrame
import app.input.touch.MessageRef
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class RpcChannel(inputStream: InputStream, outputStream: OutputStream) : StudioTransport() {

    private var errorListener: ErrorListener? = null

    private var nextRequestId = 0
    /**
     * Maps each request id to its waiter. Entries are removed when an answer arrives or the send
     * fails, so a late or unknown answer finds nothing and is dropped.
     */
    private val pending = ConcurrentHashMap<Int, PendingResponse>()
    /**
     * Per-request wait limit in milliseconds, copied into each PendingResponse when the request is
     * made.
     */
    private var timeoutMillis = 20000L
    private val frameChannel: MessageChannel<Frame, Frame>

    interface ErrorListener {
        fun onError(e: IOException)
    }

    // Waits for the response or error frame that answers one request
    private class PendingResponse(private val timeoutMillis: Long) {
        private val latch = CountDownLatch(1)
        private var body: InputStream? = null
        private var errorFrame: ErrorResponseFrame? = null

        /**
         * Blocks the caller until setError or setResponse counts the latch down or the timeout
         * passes. An error frame, a timeout or an interrupt all surface as IOException; otherwise
         * the stored body is returned.
         */
        @Throws(IOException::class)
        fun awaitBody(): InputStream? {
            try {
                if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw IOException("Request timed out")
                }
                val error = errorFrame
                return if (error != null) {
                    throw IOException(
                        "Error response received. errorCode=" +
                                error.subCode + ", message=" + error.message
                    )
                } else {
                    body
                }
            } catch (e: InterruptedException) {
                throw IOException(e)
            }
        }

        fun setError(frame: ErrorResponseFrame) {
            errorFrame = frame
            latch.countDown()
        }

        fun setResponse(frame: ResponseFrame) {
            body = ByteArrayInputStream(frame.body)
            latch.countDown()
        }
    }

    @Throws(IOException::class)
    override fun openStream(path: String): InputStream {
        // Ids start at 1 and rise by one per call. The waiter is registered before sending, so a
        // fast reply cannot arrive before its entry exists.
        val requestId = nextRequestId + 1
        nextRequestId = requestId
        val request = RequestFrame(requestId, path, null)
        val pendingResponse = PendingResponse(timeoutMillis)
        pending[requestId] = pendingResponse
        // A false return means the frame channel no longer accepts frames, so the entry is removed
        // before failing.
        if (!frameChannel.send(request)) {
            pending.remove(requestId)
            throw IOException("IORunner is stopped")
        }
        return pendingResponse.awaitBody()!!
    }

    /**
     * The JSON is sent as the body of a CONNECTION_REQUEST notification, and the send result is
     * not returned.
     */
    override fun sendJson(playerInfo: JSONObject) {
        val text = playerInfo.toString()
        val bytes = text.toByteArray(Charsets.UTF_8)
        this.frameChannel.send(NotificationFrame("CONNECTION_REQUEST", bytes))
    }

    /**
     * Returns false if building the JSON throws; otherwise returns whether the frame channel
     * accepted the notification.
     */
    override fun sendEvent(msg: MessageRef): Boolean {
        return try {
            val json = JSONObject()
            json.put("messageId", msg.messageId)
            json.put("value", msg.payload)
            val text = json.toString()
            val bytes = text.toByteArray(Charsets.UTF_8)
            this.frameChannel.send(NotificationFrame("MESSAGE", bytes))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write message into JSON", e)
            false
        }
    }

    /**
     * The channel is started here, so callers need no separate start call before sending.
     */
    init {
        val builder = MessageChannel.Builder<Frame, Frame>()
            .setInput(inputStream)
            .setOutput(outputStream)
            .setReader(FrameReader())
            .setWriter(FrameWriter())
            .setListener(FrameListener())
        this.frameChannel = builder.build()

        frameChannel.start()
    }

    fun close() {
        frameChannel.stop()
    }

    /**
     * The error frame's code field is used as the request id to find and release the waiter.
     */
    private fun handleErrorFrame(frame: ErrorResponseFrame) {
        pending.remove(frame.code)?.setError(frame)
    }

    /**
     * Notifications without a payload, or arriving while no transport listener is set, are
     * dropped. COMMAND bodies go to onJson, MESSAGE bodies become a MessageRef with a required
     * messageId and an optional value, and the three CONNECTION topics map to connection
     * callbacks. Parse failures are logged and the frame is discarded.
     */
    private fun handleNotification(frame: NotificationFrame) {
        val name = frame.topic
        val body = frame.payload
        if (body == null) {
            Log.w(TAG, "Failed to initialize body")
            return
        }
        val transportListener = listener
        if (transportListener != null) {
            when (name) {
                "COMMAND" -> {
                    try {
                        val text = String(body, Charsets.UTF_8)
                        transportListener.onJson(JSONObject(text))
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "Failed to parse command body", e)
                    } catch (e: JSONException) {
                        Log.w(TAG, "Failed to parse command body", e)
                    }
                }
                "MESSAGE" -> {
                    try {
                        val text = String(body, Charsets.UTF_8)
                        val json = JSONObject(text)
                        val messageId = json.getString("messageId")
                        val value = json.optString("value")
                        transportListener.onEvent(MessageRef(messageId, value))
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "Failed to parse message body", e)
                    } catch (e: JSONException) {
                        Log.w(TAG, "Failed to parse message body", e)
                    }
                }
                "CONNECTION_PENDING" -> transportListener.onConnected()
                "CONNECTION_DECLINED" -> transportListener.onConnectionRejected()
                "CONNECTION_ACCEPTED" ->
                    transportListener.onHandshake(StudioTransport.Handshake.parseOrDefault(String(body, Charsets.UTF_8)))
                else -> Log.w(TAG, "Ignoring unknown notification name: $name")
            }
        }
    }

    /**
     * The response's status field is used as the request id.
     */
    private fun handleResponse(frame: ResponseFrame) {
        pending.remove(frame.status)?.setResponse(frame)
    }

    fun setErrorListener(errorListener: ErrorListener) {
        this.errorListener = errorListener
    }

    private class FrameReader : MessageChannel.Reader<Frame> {
        @Throws(IOException::class)
        override fun read(inputStream: InputStream): Frame {
            return Frame.codec.readFrame(inputStream)
        }
    }

    private class FrameWriter : MessageChannel.Writer<Frame> {
        @Throws(IOException::class)
        override fun write(outputStream: OutputStream, frame: Frame) {
            frame.writeTo(outputStream)
        }
    }

    private inner class FrameListener : MessageChannel.Listener<Frame, Frame> {
        override fun onError(e: IOException) {
            errorListener?.onError(e)
        }

        /**
         * Frames of any other type are ignored.
         */
        override fun onMessage(frame: Frame) {
            if (frame is NotificationFrame) {
                handleNotification(frame)
            } else if (frame is ResponseFrame) {
                handleResponse(frame)
            } else if (frame is ErrorResponseFrame) {
                handleErrorFrame(frame)
            }
        }

        override fun onSent(frame: Frame) {
        }
    }

    companion object {
        private const val TAG = "n"
    }
}
