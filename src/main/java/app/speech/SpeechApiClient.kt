/*
 * Talks to a speech server: streaming speech-to-text over a Socket.IO websocket and text-to-speech
 * over HTTP. Both first get a token through fetchApiToken, which reads key_id and key_secret from
 * the speech_prod remote-config JSON and signs an HS256 JWT; the token is sent in the socket's
 * start event or as a Bearer header. The socket field holds the current connection, and all its
 * failure events route through handleConnectionError, which acts only for that socket, so replaced
 * or closed sockets stay silent. Transcripts and errors reach the caller through listener.
 */
package app.speech

import android.util.Log

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig

import io.socket.client.IO
import io.socket.client.Socket

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.vallavo.companion.app.AppContainer

import io.jsonwebtoken.JwtBuilder
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.security.Keys

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

class SpeechApiClient {
    /**
     * onTranscript fires once per transcript event with its isFinal flag; onError fires when the
     * current socket fails, with the server's error text or an empty string.
     */
    interface TranscriptListener {
        fun onError(message: String)
        fun onTranscript(transcript: String, isFinal: Boolean)
    }

    // The string preference speechAddress, when set, points the client at another server.
    private val baseUrl: String
        get() = AppContainer.getInstance().config.getPreference("speechAddress") ?: "https://speech.example"

    private var socket: Socket? = null
    var listener: TranscriptListener? = null

    /**
     * Timeouts are 5000 ms each for connect and read. The Authorization header is added only for a
     * non-null token.
     */
    private fun openConnection(url: String, token: String?): HttpURLConnection {
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection.connectTimeout = 5000
        urlConnection.readTimeout = 5000
        urlConnection.addRequestProperty("Content-Type", "application/json")
        if (token != null) {
            urlConnection.addRequestProperty("Authorization", "Bearer $token")
        }
        return urlConnection
    }

    companion object {
        private val logTag = "f"
    }

    // Reads the API key from remote config and signs a token with it
    private suspend fun fetchApiToken(): String {
        // Suspends until ApiKeyCallback resumes it with a signed token or an exception, which then
        // propagates to the caller.
        return suspendCancellableCoroutine { continuation ->
            val remoteConfig = Firebase.remoteConfig
            remoteConfig.fetchAndActivate().addOnCompleteListener(ApiKeyCallback(continuation, remoteConfig, this))
        }
    }

    /**
     * The secret's UTF-8 bytes become the HMAC key; Keys.hmacShaKeyFor throws for keys under 256
     * bits (32 bytes). The token carries a kid header and an issued-at claim only.
     */
    private fun signJwt(keyId: String, keySecret: String): String {
        val builder: JwtBuilder = Jwts.builder()
            .setHeaderParam("kid", keyId)
        val data: ByteArray = keySecret.toByteArray(StandardCharsets.UTF_8)
        return builder.signWith(Keys.hmacShaKeyFor(data), SignatureAlgorithm.HS256)
            .setIssuedAt(Date())
            .compact()
    }

    /**
     * The field is cleared before the listener and close() run, so a later disconnect or error
     * from the same socket fails the identity check, and the listener sees at most one onError per
     * socket.
     */
    private fun handleConnectionError(socket: Socket, message: String) {
        if (socket == this.socket) {
            this.socket = null
            Log.i(logTag, "Closing socket. error=$message")
            listener?.onError(message)
            socket.close()
        } else {
            Log.d(logTag, "Ignore handleSTTConnectionError")
        }
    }

    /**
     * Runs on each connect event, so a reconnect resends the start message with the same token.
     */
    private fun sendStartEvent(socket: Socket, languageCode: String, sampleRateHertz: Int, token: String, args: Array<out Any>) {
        Log.d(logTag, "EVENT_CONNECT")
        val data = JSONObject()
        data.put("languageCode", languageCode)
        data.put("sampleRateHertz", sampleRateHertz)
        data.put("token", token)
        socket.emit("start", data)
    }
    
    /**
     * Expects a JSONObject whose transcript string and isFinal boolean are both present; a missing
     * field throws, and the object's error string, or an empty one, ends the connection. Empty
     * args or a first arg of another type also end it with an empty message.
     */
    private fun onTranscriptEvent(socket: Socket, socketTemp: Socket, args: Array<out Any>) {
        if (args.isEmpty()) {
            Log.e(logTag, "Transcript event has no data")
            handleConnectionError(socket, "")
            return
        }
        val data = args[0] as? JSONObject
        if (data != null) {
            Log.d(logTag, "transcript=$data")
            try {
                val transcript = data.getString("transcript")
                val isFinal = data.getBoolean("isFinal")

                listener?.onTranscript(transcript, isFinal)
            } catch (e: Exception) {
                Log.e(logTag, "transcript error=${e.message}")
                val error = data.optString("error")
                handleConnectionError(socket, error)
            }
        }
        if (data == null) {
            Log.w(logTag, "transcript JSON is empty")
            handleConnectionError(socket, "")
        }
    }

    /**
     * Disconnect, error and connect_error all end the connection the same way, with an empty
     * message.
     */
    private fun onDisconnectEvent(socket: Socket, args: Array<out Any>) {
        Log.i(logTag,"EVENT_DISCONNECT")
        handleConnectionError(socket, "")
    }

    private fun onErrorEvent(socket: Socket, args: Array<out Any>) {
        Log.i(logTag,"EVENT_ERROR")
        handleConnectionError(socket, "")
    }

    private fun onConnectError(socket: Socket, args: Array<out Any>) {
        Log.i(logTag,"EVENT_CONNECT_ERROR")
        handleConnectionError(socket, "")
    }

    fun closeSocket() {
        Log.i(logTag,"Closing socket by request")
        // The field is cleared before close() runs, so handleConnectionError calls raised meanwhile
        // see a different socket and stay silent.
        val socket = socket
        this.socket = null
        socket?.close()
    }

    /**
     * The token fetch is capped at 30 s; a timeout or remote-config failure is thrown to the
     * caller before any socket is created. forceNew gives every call its own connection manager,
     * and only the websocket transport is tried.
     */
    suspend fun createSTTConnection(languageCode: String, sampleRateHertz: Int) {
        val options = IO.Options().apply {
            forceNew = true
            timeout = 5000
            transports = arrayOf("websocket")
        }
        val token = withTimeout(30000) {
            fetchApiToken()
        }
        val uri = URL("$baseUrl/v1/recognize").toURI()

        // Inside apply, this is the new socket, so every handler passes its own socket to the
        // identity check.
        val socket = IO.socket(uri, options).apply {
            on("connect") { args -> sendStartEvent(this, languageCode, sampleRateHertz, token, args) }
            on("transcript") { args -> onTranscriptEvent(this, this, args) }
            on("disconnect") { args -> onDisconnectEvent(this, args) }
            on("error") { args -> onErrorEvent(this, args) }
            on("connect_error") { args -> onConnectError(this, args) }
            connect()
        }

        // Assigned only after the handlers are registered. An event handled before this line meets
        // a different this.socket, and handleConnectionError ignores it. The previous socket is
        // closed after the swap, so its disconnect event is ignored too.
        val previous = this.socket
        this.socket = socket
        previous?.close()
    }

    fun sendAudio(buf: ByteArray) {
        Log.v(logTag, "Sending audio data to server. size=${buf.size}")
        // Dropped silently when no socket is current.
        socket?.emit("audio", JSONObject().apply { put("data", buf) })
    }

    /**
     * Only text is URL-encoded; language and gender are inserted as given, and the floats use
     * Kotlin's formatting, e.g. 1.0f becomes "1.0".
     */
    suspend fun getTTSAudio(text: String, language: String, gender: String, pitch: Float, speed: Float): ByteArray {
        val encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        val url = "$baseUrl/v1/speech?text=$encodedText&language=$language&gender=$gender&pitch=$pitch&speed=$speed"
        val token = withTimeout(30000) {
            fetchApiToken()
        }
        // Building the connection does no network work; the request is made when inputStream is
        // read on the IO dispatcher, which throws for non-2xx responses, returning the whole body
        // otherwise.
        val urlConnection = openConnection(url, token)
        return withContext(Dispatchers.IO) { urlConnection.inputStream.use { it.readBytes() } }
    }


    private class ApiKeyCallback<TResult>(
        private val continuation: CancellableContinuation<String>,
        private val remoteConfig: FirebaseRemoteConfig,
        private val client: SpeechApiClient
    ) : OnCompleteListener<TResult> {
        /**
         * Runs whether or not the fetch succeeded and ignores the task result, so it reads
         * whichever speech_prod value is active; a blank value or bad JSON resumes with an
         * exception.
         */
        override fun onComplete(task: Task<TResult>) {
            val speech = remoteConfig.getString("speech_prod")
            if (speech.isEmpty()) {
                val ex = RuntimeException("speech field does not exist in remote-config.")
                continuation.resumeWithException(ex)
            } else {
                try {
                    val json = JSONObject(speech)
                    val keyId = json.getString("key_id")
                    val keySecret = json.getString("key_secret")
                    val jwt = client.signJwt(keyId, keySecret)
                    continuation.resume(jwt)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
