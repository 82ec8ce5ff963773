// Stand-in for the desktop studio in USB mode (a host program, not rebuilt here): a TCP client of
// the app's port 9981 that speaks the frame protocol ("PFS" type payload "PFE", big-endian ints):
// it answers the app's CONNECTION_REQUEST (pending, then accepted or declined), sends the "play"
// command and messages, and answers the app's requests from a PieFolder.
package standin.studio

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class UsbStudio(
    private val folder: PieFolder,
    private val computerName: String = "Stand-in Studio",
    private val accept: Boolean = true,
) : Closeable {
    private lateinit var socket: Socket
    private lateinit var output: DataOutputStream

    /** The player info JSON that the app sent with its connection request. */
    val requests = LinkedBlockingQueue<JSONObject>()

    /** Messages from the app, as (messageId, value). */
    val messages = LinkedBlockingQueue<Pair<String, String>>()

    /** The paths the app requested, in order. */
    val paths = LinkedBlockingQueue<String>()

    fun connect(host: String, port: Int): UsbStudio {
        socket = Socket(host, port)
        output = DataOutputStream(socket.getOutputStream())
        val input = DataInputStream(socket.getInputStream())
        Thread({
            try {
                while (true) readFrame(input)
            } catch (e: IOException) {
                // The app closed the connection.
            }
        }, "usb-studio").apply { isDaemon = true }.start()
        return this
    }

    fun play() = notify("COMMAND", JSONObject().put("type", "play").toString())

    fun sendMessage(messageId: String, value: String) =
        notify("MESSAGE", JSONObject().put("messageId", messageId).put("value", value).toString())

    override fun close() = socket.close()

    private fun readFrame(input: DataInputStream) {
        check(marker(input) == "PFS") { "bad frame start" }
        when (val type = input.readInt()) {
            0x01, 0x02 -> { input.readInt(); input.readInt() }
            0x0B -> onNotification(string(input), bytes(input))
            0x15 -> {
                val id = input.readInt()
                val path = string(input)
                bytes(input)
                paths.add(path)
                val body = folder.answer(path)
                if (body != null) frame(0x1F) { writeInt(id); writeInt(body.size); write(body) }
                else frame(0x20) { writeInt(id); writeInt(404); writeString(this, "Not found: $path") }
            }
            else -> throw IOException("unknown frame type $type")
        }
        check(marker(input) == "PFE") { "bad frame end" }
    }

    private fun onNotification(topic: String, payload: ByteArray) {
        val json = JSONObject(String(payload))
        when (topic) {
            "CONNECTION_REQUEST" -> {
                requests.add(json)
                notify("CONNECTION_PENDING", "{}")
                if (accept) {
                    notify("CONNECTION_ACCEPTED", JSONObject().put("protocolVersion", 3).put("computerName", computerName).toString())
                } else {
                    notify("CONNECTION_DECLINED", "{}")
                }
            }
            "MESSAGE" -> messages.add(json.getString("messageId") to json.optString("value"))
        }
    }

    private fun notify(topic: String, payload: String) = frame(0x0B) {
        writeString(this, topic)
        val bytes = payload.toByteArray()
        writeInt(bytes.size)
        write(bytes)
    }

    private fun frame(type: Int, payload: DataOutputStream.() -> Unit) {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).apply {
            writeBytes("PFS")
            writeInt(type)
            payload()
            writeBytes("PFE")
        }
        synchronized(this) {
            output.write(buffer.toByteArray())
            output.flush()
        }
    }

    private fun writeString(out: DataOutputStream, text: String) {
        val bytes = text.toByteArray()
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun marker(input: DataInputStream) = String(ByteArray(3).also { input.readFully(it) })

    private fun bytes(input: DataInputStream) = ByteArray(input.readInt()).also { input.readFully(it) }

    private fun string(input: DataInputStream) = String(bytes(input))
}
