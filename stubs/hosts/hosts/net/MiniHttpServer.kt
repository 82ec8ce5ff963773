// Part of the stand-in hosts (studio, cloud server, speech server): a small HTTP/1.1 server on
// 127.0.0.1 that also accepts WebSocket upgrades (RFC 6455), which the JDK's HttpServer cannot.
// One thread per connection; every response closes its connection.
package hosts.net

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}

class HttpResponse(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun text(status: Int, text: String, type: String = "text/plain; charset=UTF-8") = HttpResponse(status, type, text.toByteArray())
        fun json(status: Int, json: String, headers: Map<String, String> = emptyMap()) =
            HttpResponse(status, "application/json; charset=UTF-8", json.toByteArray(), headers)
    }
}

/** One upgraded connection; send is thread-safe. */
class WebSocket internal constructor(private val socket: Socket, private val input: InputStream) {
    private val output: OutputStream = socket.getOutputStream()

    fun sendText(text: String) = send(0x1, text.toByteArray())

    fun sendBinary(data: ByteArray) = send(0x2, data)

    @Synchronized
    private fun send(opcode: Int, data: ByteArray) {
        val header = ByteArrayOutputStream()
        header.write(0x80 or opcode)
        when {
            data.size < 126 -> header.write(data.size)
            data.size < 65536 -> { header.write(126); header.write(data.size shr 8); header.write(data.size and 0xff) }
            else -> { header.write(127); for (i in 7 downTo 0) header.write(((data.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        output.write(header.toByteArray())
        output.write(data)
        output.flush()
    }

    fun close() {
        try { send(0x8, ByteArray(0)) } catch (e: IOException) { }
        socket.close()
    }

    /** Reads one message: (true, bytes) for binary, (false, UTF-8 bytes) for text; null when closed. */
    internal fun read(): Pair<Boolean, ByteArray>? {
        while (true) {
            val b0 = input.read()
            if (b0 < 0) return null
            val b1 = input.read()
            var length = (b1 and 0x7f).toLong()
            if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
            else if (length == 127L) { length = 0; repeat(8) { length = (length shl 8) or input.read().toLong() } }
            val mask = if (b1 and 0x80 != 0) readExactly(input, 4) else null
            val data = readExactly(input, length.toInt())
            if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0f) {
                0x1 -> return false to data
                0x2 -> return true to data
                0x8 -> return null
                0x9 -> send(0xA, data)
            }
        }
    }
}

class MiniHttpServer(
    port: Int,
    private val handler: (HttpRequest) -> HttpResponse,
    private val webSocketHandler: ((HttpRequest, WebSocket) -> Unit)? = null,
) {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "stand-in-http-$port") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    fun stop() = server.close()

    private fun serve(socket: Socket) {
        socket.use {
            try {
                val input = BufferedInputStream(socket.getInputStream())
                val request = readRequest(input) ?: return
                val key = request.header("sec-websocket-key")
                if (request.header("upgrade").equals("websocket", ignoreCase = true) && key != null && webSocketHandler != null) {
                    val accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                    socket.getOutputStream().apply {
                        write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
                        flush()
                    }
                    webSocketHandler.invoke(request, WebSocket(socket, input))
                    return
                }
                val response = try { handler(request) } catch (e: Exception) {
                    HttpResponse.text(500, e.toString())
                }
                val head = StringBuilder("HTTP/1.1 ${response.status} ${if (response.status < 400) "OK" else "Error"}\r\n")
                head.append("Content-Type: ${response.contentType}\r\nContent-Length: ${response.body.size}\r\nConnection: close\r\n")
                response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
                head.append("\r\n")
                socket.getOutputStream().apply { write(head.toString().toByteArray()); write(response.body); flush() }
            } catch (e: IOException) {
                // The client went away.
            }
        }
    }

    private fun readRequest(input: InputStream): HttpRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(" ")
        if (parts.size < 2) return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = readExactly(input, length)
        val target = parts[1]
        val path = URLDecoder.decode(target.substringBefore('?'), "UTF-8")
        val query = if ('?' in target) target.substringAfter('?').split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } else emptyMap()
        return HttpRequest(parts[0], path, query, headers, body)
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (c == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(c)
        }
    }
}

internal fun readExactly(input: InputStream, length: Int): ByteArray {
    val data = ByteArray(length)
    var read = 0
    while (read < length) {
        val n = input.read(data, read, length - read)
        if (n < 0) throw EOFException()
        read += n
    }
    return data
}
