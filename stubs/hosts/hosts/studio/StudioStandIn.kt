// Stand-in for the desktop studio (the design tool the app plays prototypes from). It serves one
// pie folder (data.json, resource/<id>, thumbnail/<id>) as the studio's focused prototype and
// speaks both of the studio's ways to the app:
//  - USB mode: a TCP client of the app's frame protocol (the app listens on 9981; adb forward),
//  - Wi-Fi mode: a Socket.IO v2 server plus plain HTTP GET for the files, on one port.
// It accepts (or declines) connection requests, sends "play" and messages, records the messages
// and connection requests it gets, and reads/writes the app's string preferences (Wi-Fi only).
// Run: StudioStandIn <pieDir> [--usb host:port] [--wifi port]
package hosts.studio

import hosts.net.HttpResponse
import hosts.net.MiniHttpServer
import hosts.net.SocketIoClient
import hosts.net.SocketIoServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StudioStandIn(private val pieDir: File, val computerName: String = "Stand-in Studio") {
    val studioId = "stand-in-studio"
    val contextId = "prototype-1"
    var protocolVersion = 3
    /** False makes the studio decline every connection request. */
    var acceptConnections = true

    /** Player-info JSON of every connection request, in order. */
    val connectionRequests = CopyOnWriteArrayList<JSONObject>()
    /** Messages from the app: messageId to value. */
    val messages = LinkedBlockingQueue<Pair<String, String>>()
    /** Paths the app asked for, in order (both modes). */
    val requestedPaths = CopyOnWriteArrayList<String>()
    /** x-pp-companion-id of each HTTP file request. */
    val companionIds = CopyOnWriteArrayList<String>()

    private var usbSocket: Socket? = null
    private var usbOutput: DataOutputStream? = null
    private var http: MiniHttpServer? = null
    private val socketIo = SocketIoServer { client -> onSocketIoClient(client) }

    // ---- the files -------------------------------------------------------------------------

    /** The studio's answer for a path, or null when it has none. */
    fun answer(path: String): ByteArray? {
        requestedPaths.add(path)
        val prefix = "/prototypes/$contextId"
        return when {
            path == "/prototypes" -> JSONObject().put("studioId", studioId).put("prototypes", JSONArray().put(
                JSONObject().put("contextId", contextId).put("focused", true).put("filePath", File(pieDir, "${pieDir.name}.pie").path)))
                .toString().toByteArray()
            path == prefix || path == "/prototype" -> file("data.json")
            path.startsWith("$prefix/resources/") -> file("resource/" + path.substringAfterLast('/'))
            path.startsWith("/resource/") -> file("resource/" + path.substringAfterLast('/'))
            path.startsWith("$prefix/thumbnails/") -> file("thumbnail/" + path.substringAfterLast('/'))
            else -> null
        }
    }

    private fun file(relative: String): ByteArray? = File(pieDir, relative).takeIf { it.isFile }?.readBytes()

    private fun handshake() = JSONObject().put("protocolVersion", protocolVersion).put("computerName", computerName)

    // ---- USB mode: frame protocol client -----------------------------------------------------

    /** Connects to the app's USB listener, as the studio does through adb forward. */
    fun connectUsb(host: String, port: Int) {
        val socket = Socket(host, port)
        usbSocket = socket
        usbOutput = DataOutputStream(socket.getOutputStream())
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        thread(isDaemon = true, name = "studio-usb") {
            try {
                while (true) readFrame(input)
            } catch (e: IOException) {
                // The app closed the connection.
            }
        }
    }

    private fun readFrame(input: DataInputStream) {
        check(String(readExactly(input, 3)) == "PFS") { "bad frame start" }
        when (val type = input.readInt()) {
            NOTIFICATION -> {
                val topic = readString(input)
                val payload = readBytes(input)
                expectEnd(input)
                onNotification(topic, String(payload ?: ByteArray(0), Charsets.UTF_8))
            }
            REQUEST -> {
                val id = input.readInt()
                val path = readString(input)
                readBytes(input)
                expectEnd(input)
                val body = answer(path)
                // A zero-length body would reach the app as no body at all, so it gets an error.
                if (body != null && body.isNotEmpty()) {
                    writeFrame(RESPONSE) { writeInt(id); writeBytes(body) }
                } else {
                    writeFrame(ERROR_RESPONSE) { writeInt(id); writeInt(404); writeString("Not found: $path") }
                }
            }
            PING, PONG -> { input.readInt(); input.readInt(); expectEnd(input) }
            else -> throw IOException("Unknown frame type $type")
        }
    }

    private fun onNotification(topic: String, payload: String) {
        when (topic) {
            "CONNECTION_REQUEST" -> {
                connectionRequests.add(JSONObject(payload))
                sendNotification("CONNECTION_PENDING", "{}")
                if (acceptConnections) sendNotification("CONNECTION_ACCEPTED", handshake().toString())
                else sendNotification("CONNECTION_DECLINED", "{}")
            }
            "MESSAGE" -> JSONObject(payload).let { messages.add(it.getString("messageId") to it.optString("value")) }
        }
    }

    private fun sendNotification(topic: String, payload: String) =
        writeFrame(NOTIFICATION) { writeString(topic); writeBytes(payload.toByteArray()) }

    private fun writeFrame(type: Int, payload: DataOutputStream.() -> Unit) {
        val out = usbOutput ?: return
        val frame = ByteArrayOutputStream()
        DataOutputStream(frame).apply { writeBytes("PFS"); writeInt(type); payload(); writeBytes("PFE") }
        synchronized(out) { out.write(frame.toByteArray()); out.flush() }
    }

    private fun DataOutputStream.writeString(text: String) { val b = text.toByteArray(); writeInt(b.size); write(b) }
    private fun DataOutputStream.writeBytes(data: ByteArray) { writeInt(data.size); write(data) }
    private fun readString(input: DataInputStream) = String(readBytes(input) ?: ByteArray(0), Charsets.UTF_8)
    private fun readBytes(input: DataInputStream): ByteArray? = input.readInt().let { if (it > 0) readExactly(input, it) else null }
    private fun readExactly(input: DataInputStream, n: Int) = ByteArray(n).also { input.readFully(it) }
    private fun expectEnd(input: DataInputStream) = check(String(readExactly(input, 3)) == "PFE") { "bad frame end" }

    // ---- Wi-Fi mode: Socket.IO + HTTP --------------------------------------------------------

    /** Starts the Wi-Fi server on 127.0.0.1 (0 = any free port) and returns its port. */
    fun startWifi(port: Int = 0): Int {
        val server = MiniHttpServer(port, { request ->
            socketIo.handle(request) ?: run {
                request.header("x-pp-companion-id")?.let { companionIds.add(it) }
                val body = if (request.method == "GET") answer(request.path) else null
                if (body != null) HttpResponse(200, "application/octet-stream", body)
                else HttpResponse.text(404, "Not found")
            }
        }, socketIo::handleWebSocket)
        http = server
        return server.port
    }

    private fun onSocketIoClient(client: SocketIoClient) {
        client.on("ppConnectionRequest") { args, ack ->
            connectionRequests.add(args[0] as JSONObject)
            ack?.invoke(listOf(if (acceptConnections) handshake().put("approved", true) else JSONObject().put("approved", false)))
            if (!acceptConnections) client.emit("ppConnectionDeclined")
        }
        client.on("ppMessage") { args, _ ->
            val data = args[0] as JSONObject
            messages.add(data.getString("messageId") to data.optString("value"))
        }
    }

    private fun wifiClients() = socketIo.clients.filter { it.connected }

    // ---- what the studio does ----------------------------------------------------------------

    /** The user pressed play in the studio. */
    fun sendPlay() {
        sendNotification("COMMAND", JSONObject().put("type", "play").toString())
        wifiClients().forEach { it.emit("listenCommand", JSONObject().put("type", "play")) }
    }

    fun sendMessage(messageId: String, value: String) {
        val data = JSONObject().put("messageId", messageId).put("value", value)
        sendNotification("MESSAGE", data.toString())
        wifiClients().forEach { it.emit("ppMessage", data) }
    }

    /** Reads a string preference of the app (Wi-Fi mode); null when unset. */
    fun getPreference(key: String): String? {
        val answer = LinkedBlockingQueue<JSONObject>()
        wifiClients().first().emitWithAck("pp-pref-get", JSONObject().put("key", key)) { answer.add(it[0] as JSONObject) }
        val reply = answer.poll(10, TimeUnit.SECONDS) ?: throw IOException("no answer")
        return if (reply.has("value") && !reply.isNull("value")) reply.getString("value") else null
    }

    /** Writes a string preference of the app (Wi-Fi mode); an empty value removes it. */
    fun setPreference(key: String, value: String) {
        val done = LinkedBlockingQueue<Any>()
        wifiClients().first().emitWithAck("pp-pref-set", JSONObject().put("key", key).put("value", value)) { done.add(it) }
        done.poll(10, TimeUnit.SECONDS) ?: throw IOException("no answer")
    }

    fun stop() {
        usbSocket?.close()
        wifiClients().forEach { it.disconnect() }
        http?.stop()
    }

    companion object {
        private const val PING = 0x01
        private const val PONG = 0x02
        private const val NOTIFICATION = 0x0b
        private const val REQUEST = 0x15
        private const val RESPONSE = 0x1f
        private const val ERROR_RESPONSE = 0x20

        @JvmStatic
        fun main(args: Array<String>) {
            val studio = StudioStandIn(File(args[0]))
            args.indexOf("--usb").takeIf { it >= 0 }?.let {
                val (host, port) = args[it + 1].split(":")
                studio.connectUsb(host, port.toInt())
            }
            args.indexOf("--wifi").takeIf { it >= 0 }?.let {
                println("Wi-Fi studio on 127.0.0.1:" + studio.startWifi(args[it + 1].toInt()))
            }
            println("Commands: play | msg <id> <value> | quit")
            while (true) {
                val line = readLine()?.trim() ?: break
                when {
                    line == "play" -> studio.sendPlay()
                    line.startsWith("msg ") -> line.split(" ", limit = 3).let { studio.sendMessage(it[1], it.getOrElse(2) { "" }) }
                    line == "quit" -> break
                }
                while (studio.messages.isNotEmpty()) println("message from app: " + studio.messages.poll())
            }
            studio.stop()
        }
    }
}
