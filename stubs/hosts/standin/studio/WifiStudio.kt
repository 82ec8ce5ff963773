// Stand-in for the desktop studio in Wi-Fi mode (a host program, not rebuilt here): a socket.io
// server (netty-socketio, which speaks the protocol of the app's socket.io-client 1.x) and, on the
// same port, plain HTTP GET of the pie's files from a PieFolder. It answers ppConnectionRequest,
// sends listenCommand "play" and ppMessage, and calls the app's pp-pref-get / pp-pref-set.
package standin.studio

import com.corundumstudio.socketio.AckCallback
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import standin.freePort
import standin.socketIoServer

class WifiStudio(
    private val folder: PieFolder,
    port: Int = freePort(),
    private val computerName: String = "Stand-in Studio",
    private val accept: Boolean = true,
) : Closeable {
    /** The player info that the app sent with its connection request. */
    val requests = LinkedBlockingQueue<Map<*, *>>()

    /** Messages from the app, as (messageId, value). */
    val messages = LinkedBlockingQueue<Pair<String, String>>()

    /** The HTTP paths the app fetched, with the companion id header, as (path, id). */
    val paths = LinkedBlockingQueue<Pair<String, String?>>()

    private val server = socketIoServer(port) { request ->
        val path = QueryStringDecoder(request.uri()).path()
        paths.add(path to request.headers().get("x-pp-companion-id"))
        folder.answer(path)?.let { 200 to it } ?: (404 to ByteArray(0))
    }

    init {
        server.addEventListener("ppConnectionRequest", Map::class.java) { client, data, ack ->
            requests.add(data)
            if (accept) {
                ack.sendAckData(mapOf("approved" to true, "protocolVersion" to 3, "computerName" to computerName))
            } else {
                ack.sendAckData(mapOf("approved" to false))
                client.sendEvent("ppConnectionDeclined")
            }
        }
        server.addEventListener("ppMessage", Map::class.java) { _, data, _ ->
            messages.add(data["messageId"].toString() to (data["value"]?.toString() ?: ""))
        }
    }

    fun start(): WifiStudio = apply { server.start() }

    val port: Int get() = server.configuration.port

    fun play() = server.broadcastOperations.sendEvent("listenCommand", mapOf("type" to "play"))

    fun sendMessage(messageId: String, value: String) =
        server.broadcastOperations.sendEvent("ppMessage", mapOf("messageId" to messageId, "value" to value))

    /** Asks the app for its string preference [key]; the answer is the app's ack (a map). */
    fun preferenceGet(key: String): CompletableFuture<Map<*, *>> = call("pp-pref-get", mapOf("key" to key))

    fun preferenceSet(key: String, value: String): CompletableFuture<Map<*, *>> =
        call("pp-pref-set", mapOf("key" to key, "value" to value))

    private fun call(event: String, data: Map<String, String>): CompletableFuture<Map<*, *>> {
        val answer = CompletableFuture<Map<*, *>>()
        val client = server.allClients.firstOrNull() ?: return answer.apply { completeExceptionally(IllegalStateException("no app connected")) }
        client.sendEvent(event, object : AckCallback<Map<*, *>>(Map::class.java as Class<Map<*, *>>, 10) {
            override fun onSuccess(result: Map<*, *>) {
                answer.complete(result)
            }

            override fun onTimeout() {
                answer.completeExceptionally(IllegalStateException("$event: no answer"))
            }
        }, data)
        return answer
    }

    override fun close() = server.stop()
}
