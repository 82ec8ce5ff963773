// Stand-in for the speech API server (speech-to-text stream and text-to-speech) that
// SpeechApiClient talks to. Both calls carry a JWT (HS256, header kid) signed on the phone with a
// key from Firebase Remote Config; the stand-in checks it against the key it was given.
//  - STT: Socket.IO namespace /v1/recognize. After "start" {languageCode, sampleRateHertz, token}
//    each "audio" {data: bytes} is answered with "transcript" {transcript, isFinal}: with a phrase
//    set, the phrase (interim until finalAfterBytes of audio arrived, then final); without one,
//    the audio bytes read as UTF-8 text, final at once. A bad token gets {error}.
//  - TTS: GET /v1/speech?text&language&gender&pitch&speed with "Authorization: Bearer <JWT>",
//    answered with a short WAV tone.
// Run: SpeechStandIn <keyId> <keySecret> [port]; point the app at it with the string preference
// speechAddress = http://127.0.0.1:<port>.
package hosts.speech

import hosts.net.HttpResponse
import hosts.net.MiniHttpServer
import hosts.net.SocketIoClient
import hosts.net.SocketIoServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sin

class SpeechStandIn(private val keyId: String, private val keySecret: String, port: Int = 0) {
    /** What the recognizer "hears"; null reads the audio bytes as text. */
    @Volatile var phrase: String? = null
    var finalAfterBytes = 32000

    /** "start" payloads received (languageCode, sampleRateHertz, token). */
    val starts = CopyOnWriteArrayList<JSONObject>()
    /** Query parameters of each text-to-speech request. */
    val speechRequests = CopyOnWriteArrayList<Map<String, String>>()

    private val socketIo = SocketIoServer(::onClient)
    private val server = MiniHttpServer(port, { request ->
        socketIo.handle(request) ?: if (request.path == "/v1/speech") {
            if (!validToken(request.header("authorization")?.removePrefix("Bearer "))) HttpResponse.text(401, "invalid token")
            else {
                speechRequests.add(request.query)
                HttpResponse(200, "audio/wav", wav())
            }
        } else HttpResponse.text(404, "Not found")
    }, socketIo::handleWebSocket)

    val port: Int get() = server.port
    val address: String get() = "http://127.0.0.1:$port"

    fun stop() = server.stop()

    private fun onClient(client: SocketIoClient) {
        if (client.namespace != "/v1/recognize") return
        var authorized = false
        var received = 0
        client.on("start") { args, _ ->
            val start = args[0] as JSONObject
            starts.add(start)
            authorized = validToken(start.optString("token"))
            if (!authorized) client.emit("transcript", JSONObject().put("error", "invalid token"))
        }
        client.on("audio") { args, _ ->
            if (!authorized) return@on
            val audio = (args[0] as JSONObject).get("data") as ByteArray
            received += audio.size
            val heard = phrase
            val result = if (heard != null) {
                JSONObject().put("transcript", heard).put("isFinal", received >= finalAfterBytes)
            } else {
                JSONObject().put("transcript", String(audio, Charsets.UTF_8)).put("isFinal", true)
            }
            if (result.getBoolean("isFinal")) received = 0
            client.emit("transcript", result)
        }
    }

    /** HS256 JWT whose header names this key id and whose signature this secret makes. */
    fun validToken(token: String?): Boolean {
        val parts = token?.split(".") ?: return false
        if (parts.size != 3) return false
        val header = JSONObject(String(Base64.getUrlDecoder().decode(parts[0])))
        if (header.optString("alg") != "HS256" || header.optString("kid") != keyId) return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(keySecret.toByteArray(), "HmacSHA256")) }
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
        return signature == parts[2]
    }

    /** 0.2 s of a 440 Hz tone, 16 kHz mono 16-bit PCM in a WAV container. */
    private fun wav(): ByteArray {
        val rate = 16000
        val samples = rate / 5
        val pcm = ByteArrayOutputStream()
        for (i in 0 until samples) {
            val v = (sin(2 * Math.PI * 440 * i / rate) * 8000).toInt()
            pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
        }
        val data = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff); out.write((v shr 16) and 0xff); out.write((v shr 24) and 0xff) }
        fun short(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(data.size); out.write(data)
        return out.toByteArray()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val speech = SpeechStandIn(args[0], args[1], args.getOrNull(2)?.toInt() ?: 0)
            println("Speech server on ${speech.address}")
            Thread.currentThread().join()
        }
    }
}
