// Part of the stand-in hosts (desktop studio, speech server): a Socket.IO v2 server (engine.io
// protocol 3, the one socket.io-client-java 1.x speaks) with the polling and websocket
// transports, namespaces, events, acknowledgements and binary attachments. No upgrades are
// offered, so a client stays on the transport it opened with.
package hosts.net

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** One client connected to one namespace. */
class SocketIoClient internal constructor(private val session: SocketIoServer.Session, val namespace: String) {
    private val handlers = ConcurrentHashMap<String, (List<Any?>, ((List<Any?>) -> Unit)?) -> Unit>()
    @Volatile var connected = true
        internal set

    /** Handles an event; ack is non-null when the client asked for one. */
    fun on(event: String, handler: (args: List<Any?>, ack: ((List<Any?>) -> Unit)?) -> Unit) {
        handlers[event] = handler
    }

    fun emit(event: String, vararg args: Any?) = session.sendEvent(namespace, event, args.toList(), null)

    fun emitWithAck(event: String, vararg args: Any?, ack: (List<Any?>) -> Unit) =
        session.sendEvent(namespace, event, args.toList(), ack)

    /** Ends this namespace's connection (the client sees "disconnect"). */
    fun disconnect() {
        connected = false
        session.sendSocketPacket(namespace, 1, null, null)
    }

    internal fun dispatch(event: String, args: List<Any?>, ack: ((List<Any?>) -> Unit)?) {
        handlers[event]?.invoke(args, ack)
    }
}

class SocketIoServer(private val onConnection: (SocketIoClient) -> Unit) {
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Answers the engine.io requests (path /socket.io/); null for any other path. */
    fun handle(request: HttpRequest): HttpResponse? {
        if (!request.path.startsWith("/socket.io")) return null
        val sid = request.query["sid"]
        if (sid == null) {
            val session = Session(null)
            sessions[session.sid] = session
            return HttpResponse.text(200, session.takePayload(0))
        }
        val session = sessions[sid] ?: return HttpResponse.text(400, "{\"code\":1,\"message\":\"Session ID unknown\"}")
        return if (request.method == "POST") {
            if (request.header("content-type")?.startsWith("application/octet-stream") == true) {
                decodeBinaryPayload(request.body).forEach { session.receive(it) }
            } else {
                decodeTextPayload(String(request.body, Charsets.UTF_8)).forEach { session.receive(it) }
            }
            HttpResponse.text(200, "ok")
        } else {
            HttpResponse.text(200, session.takePayload(25))
        }
    }

    /** Serves a client that opened with the websocket transport. */
    fun handleWebSocket(request: HttpRequest, webSocket: WebSocket) {
        if (!request.path.startsWith("/socket.io")) return webSocket.close()
        val session = Session(webSocket)
        sessions[session.sid] = session
        while (true) {
            val (binary, data) = webSocket.read() ?: break
            session.receive(if (binary) data else String(data, Charsets.UTF_8))
        }
        session.closed()
    }

    val clients: List<SocketIoClient> get() = sessions.values.flatMap { it.clients.values }

    inner class Session(private val webSocket: WebSocket?) {
        val sid: String = UUID.randomUUID().toString().replace("-", "")
        val clients = ConcurrentHashMap<String, SocketIoClient>()
        private val outbox = LinkedBlockingQueue<Any>()
        private val nextAckId = AtomicInteger(0)
        private val acks = ConcurrentHashMap<Int, (List<Any?>) -> Unit>()
        private var pendingBinary: Triple<String, MutableList<ByteArray>, Int>? = null

        init {
            val open = JSONObject().put("sid", sid).put("upgrades", JSONArray())
                .put("pingInterval", 25000).put("pingTimeout", 60000)
            send("0$open")
            connect("/")
        }

        private fun connect(namespace: String) {
            val client = SocketIoClient(this, namespace)
            clients[namespace] = client
            sendSocketPacket(namespace, 0, null, null)
            onConnection(client)
        }

        internal fun closed() {
            clients.values.forEach { it.connected = false; it.dispatch("disconnect", emptyList(), null) }
            sessions.remove(sid)
        }

        private fun send(packet: Any) {
            if (webSocket == null) {
                outbox.put(packet)
            } else if (packet is String) {
                webSocket.sendText(packet)
            } else {
                webSocket.sendBinary(byteArrayOf(4) + (packet as ByteArray))
            }
        }

        /** The next polling response: what is queued, else a noop after waitSeconds. */
        fun takePayload(waitSeconds: Long): String {
            val first = outbox.poll(waitSeconds, TimeUnit.SECONDS) ?: return "1:6"
            val packets = mutableListOf(first)
            outbox.drainTo(packets)
            return packets.joinToString("") { val text = it as String; "${text.length}:$text" }
        }

        fun sendSocketPacket(namespace: String, type: Int, ackId: Int?, data: JSONArray?) {
            val text = StringBuilder("4").append(type)
            if (namespace != "/") text.append(namespace).append(if (ackId != null || data != null) "," else "")
            ackId?.let { text.append(it) }
            data?.let { text.append(it.toString()) }
            send(text.toString())
        }

        fun sendEvent(namespace: String, event: String, args: List<Any?>, ack: ((List<Any?>) -> Unit)?) {
            val data = JSONArray().put(event)
            args.forEach { data.put(it) }
            val ackId = ack?.let { val id = nextAckId.getAndIncrement(); acks[id] = it; id }
            sendSocketPacket(namespace, 2, ackId, data)
        }

        /** One engine.io packet: a String, or the data of a binary message packet. */
        fun receive(packet: Any) {
            if (packet is ByteArray) {
                val pending = pendingBinary ?: return
                pending.second.add(if (webSocket != null) packet.copyOfRange(1, packet.size) else packet)
                if (pending.second.size == pending.third) {
                    pendingBinary = null
                    onSocketPacket(pending.first, pending.second)
                }
                return
            }
            val text = packet as String
            when (text.firstOrNull()) {
                '2' -> send("3" + text.substring(1))
                '4' -> onSocketPacket(text.substring(1), mutableListOf())
                '1' -> closed()
            }
        }

        private fun onSocketPacket(text: String, attachments: List<ByteArray>) {
            var i = 1
            val type = text[0] - '0'
            if ((type == 5 || type == 6) && attachments.isEmpty()) {
                val count = text.substring(1, text.indexOf('-')).toInt()
                pendingBinary = Triple(text.substring(0, 1) + text.substring(text.indexOf('-') + 1), mutableListOf(), count)
                return
            }
            var namespace = "/"
            if (i < text.length && text[i] == '/') {
                val end = text.indexOf(',', i).let { if (it < 0) text.length else it }
                namespace = text.substring(i, end)
                i = if (end < text.length) end + 1 else end
            }
            val idStart = i
            while (i < text.length && text[i].isDigit()) i++
            val ackId = if (i > idStart) text.substring(idStart, i).toInt() else null
            val data = if (i < text.length) JSONArray(text.substring(i)) else JSONArray()
            val args = (0 until data.length()).map { fillPlaceholders(data.get(it), attachments) }
            when (type) {
                0 -> if (namespace != "/") connect(namespace)
                1 -> clients.remove(namespace)?.let { it.connected = false; it.dispatch("disconnect", emptyList(), null) }
                2, 5 -> {
                    val client = clients[namespace] ?: return
                    val reply = ackId?.let { id -> { replyArgs: List<Any?> ->
                        sendSocketPacket(namespace, 3, id, JSONArray().also { a -> replyArgs.forEach { a.put(it) } })
                    } }
                    client.dispatch(args[0] as String, args.drop(1), reply)
                }
                3, 6 -> ackId?.let { acks.remove(it)?.invoke(args) }
            }
        }

        private fun fillPlaceholders(value: Any?, attachments: List<ByteArray>): Any? = when (value) {
            is JSONObject -> if (value.optBoolean("_placeholder")) attachments[value.getInt("num")] else {
                value.keys().asSequence().toList().forEach { key -> value.put(key, fillPlaceholders(value.get(key), attachments)) }
                value
            }
            is JSONArray -> { for (k in 0 until value.length()) value.put(k, fillPlaceholders(value.get(k), attachments)); value }
            else -> value
        }
    }

    companion object {
        /** Text payload: length:packet repeated (length in chars). */
        fun decodeTextPayload(payload: String): List<Any> {
            val packets = mutableListOf<Any>()
            var i = 0
            while (i < payload.length) {
                val colon = payload.indexOf(':', i)
                val length = payload.substring(i, colon).toInt()
                packets.add(payload.substring(colon + 1, colon + 1 + length))
                i = colon + 1 + length
            }
            return packets
        }

        /** Binary payload: [0 text | 1 binary] length digits 0xFF data, repeated. */
        fun decodeBinaryPayload(payload: ByteArray): List<Any> {
            val packets = mutableListOf<Any>()
            var i = 0
            while (i < payload.size) {
                val isText = payload[i].toInt() == 0
                i++
                var length = 0
                while (payload[i].toInt() and 0xff != 0xff) { length = length * 10 + payload[i]; i++ }
                i++
                val data = payload.copyOfRange(i, i + length)
                i += length
                packets.add(if (isText) String(data, Charsets.UTF_8) else data.copyOfRange(1, data.size))
            }
            return packets
        }
    }
}
