// Stand-in for the speech API server (real recognition and synthesis would outgrow their callers):
// the socket.io namespace /v1/recognize and GET /v1/speech on one port of 127.0.0.1, both checking
// the app's HS256 token against the key it was given (the key the app reads from Remote Config).
// Recognition answers from what it receives: the printable bytes of each audio chunk are the words
// heard so far (an interim transcript); a silent chunk (all zero) after words makes them final.
// Synthesis answers a WAV tone of 60 ms per character of the text.
package standin.speech

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sin
import standin.freePort
import standin.socketIoServer

class SpeechServerStandIn(private val keySecret: String, port: Int = freePort()) : Closeable {
    /** The recognition "start" events received (languageCode, sampleRateHertz, token), in order. */
    val starts = LinkedBlockingQueue<Map<*, *>>()

    /** The parameters (text, language, gender, pitch, speed) of each synthesis request, in order. */
    val spoken = LinkedBlockingQueue<Map<String, String>>()

    private val server = socketIoServer(port) { request ->
        val decoder = QueryStringDecoder(request.uri())
        val text = decoder.parameters()["text"]?.firstOrNull()
        when {
            decoder.path() != "/v1/speech" || text == null -> 404 to ByteArray(0)
            !valid(request.headers().get("Authorization")?.removePrefix("Bearer ")) -> 401 to ByteArray(0)
            else -> 200 to wav(text.length * 60).also { spoken.add(decoder.parameters().mapValues { it.value.first() }) }
        }
    }

    init {
        val recognize = server.addNamespace("/v1/recognize")
        recognize.addEventListener("start", Map::class.java) { client, data, _ ->
            if (!valid(data["token"] as? String)) client.sendEvent("transcript", mapOf("error" to "invalid token"))
            client.set("heard", StringBuilder())
            starts.add(data)
        }
        recognize.addEventListener("audio", Map::class.java) { client, data, _ ->
            val heard = client.get<StringBuilder>("heard") ?: return@addEventListener
            // The binary attachment reaches the map as bytes, or as Base64 text.
            val chunk = when (val audio = data["data"]) {
                is ByteArray -> audio
                is String -> Base64.getMimeDecoder().decode(audio)
                else -> return@addEventListener
            }
            if (chunk.all { it == 0.toByte() }) {
                if (heard.isNotEmpty()) {
                    client.sendEvent("transcript", mapOf("transcript" to heard.toString(), "isFinal" to true))
                    heard.setLength(0)
                }
            } else {
                chunk.filter { it in 32..126 }.forEach { heard.append(it.toInt().toChar()) }
                client.sendEvent("transcript", mapOf("transcript" to heard.toString(), "isFinal" to false))
            }
        }
    }

    fun start(): SpeechServerStandIn = apply { server.start() }

    val address: String get() = "http://127.0.0.1:${server.configuration.port}"

    override fun close() = server.stop()

    private fun valid(token: String?): Boolean = token != null && try {
        Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(keySecret.toByteArray())).build().parseClaimsJws(token)
        true
    } catch (e: Exception) {
        false
    }

    /** A 16 kHz mono 16-bit WAV holding [millis] ms of a 440 Hz tone. */
    private fun wav(millis: Int): ByteArray {
        val samples = 16 * millis
        val bytes = ByteArrayOutputStream()
        fun DataOutputStream.le(value: Int, size: Int) = repeat(size) { write(value shr (8 * it) and 0xFF) }
        DataOutputStream(bytes).apply {
            writeBytes("RIFF"); le(36 + samples * 2, 4); writeBytes("WAVEfmt ")
            le(16, 4); le(1, 2); le(1, 2); le(16000, 4); le(32000, 4); le(2, 2); le(16, 2)
            writeBytes("data"); le(samples * 2, 4)
            for (i in 0 until samples) le((8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt(), 2)
        }
        return bytes.toByteArray()
    }
}

/** Runs the stand-in: `<key secret, 32 bytes or more> [port]`; point the app's `speechAddress` preference at it. */
fun main(args: Array<String>) {
    val server = SpeechServerStandIn(args[0], args.getOrNull(1)?.toInt() ?: freePort()).start()
    println("speech stand-in at ${server.address}")
}
