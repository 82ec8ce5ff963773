/*
 * Runs SpeechApiClient against a local speech server started with a signing secret. The key
 * reaches the client as Remote Config defaults, and the server's address as AppSettings injected
 * into AppContainer. The first test streams audio for recognition and then fetches synthesized
 * speech. The second signs with a different key and expects both of those paths to fail.
 * Suspending calls run on the IO dispatcher while the test thread keeps the main looper going.
 */
package app.speech

import android.app.Application
import android.content.Context
import android.os.Looper
import app.pie.AppSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.vallavo.companion.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.speech.SpeechServerStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechApiClientTest {
    private val secret = "0123456789abcdef0123456789abcdef"
    /**
     * Started when the class is instantiated, so once per test, and closed after each test.
     */
    private val speech = SpeechServerStandIn(secret).start()

    @After
    fun stop() = speech.close()

    /** The key comes back from Remote Config on the main thread, so the main looper is run. */
    private fun <T> offMain(block: suspend () -> T): T {
        // The loop polls every 10 ms and idles the main looper each time. getCompleted rethrows
        // the block's exception, which the second test relies on.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.getCompleted()
    }

    /**
     * The signing key as Remote Config hands it out, and the speech server's address in the app's
     * settings (AppContainer.init fills the container's config).
     */
    private fun useKey(keySecret: String) {
        // The key id and secret go in as one JSON string under the speech_prod key.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("speech_prod" to
            JSONObject().put("key_id", "key-1").put("key_secret", keySecret).toString()))
        val config = AppSettings(RuntimeEnvironment.getApplication().getSharedPreferences("speech", Context.MODE_PRIVATE))
        config.setPreference("speechAddress", speech.address)
        // Replaces the container's config field by reflection, so the client created afterwards
        // reads this server address.
        AppContainer::class.java.getDeclaredField("config").apply { isAccessible = true }.set(AppContainer.getInstance(), config)
    }

    @Test
    fun recognizesStreamedAudioAndSpeaksText() {
        useKey(secret)
        val client = SpeechApiClient()
        val heard = LinkedBlockingQueue<Pair<String, Boolean>>()
        client.listener = object : SpeechApiClient.TranscriptListener {
            override fun onError(message: String) { heard.add("error: $message" to true) }
            override fun onTranscript(transcript: String, isFinal: Boolean) { heard.add(transcript to isFinal) }
        }
        offMain { client.createSTTConnection("en-US", 16000) }
        // Audio sent before the server has the start event is not recognized.
        val start = speech.starts.poll(10, TimeUnit.SECONDS)!!
        assertEquals("en-US", start["languageCode"])
        assertEquals(16000, (start["sampleRateHertz"] as Number).toInt())
        // The phrase plus 300 zero bytes first comes back as an interim transcript; a further 320
        // bytes brings the same text back as final.
        client.sendAudio("open the door".toByteArray() + ByteArray(300))
        assertEquals("open the door" to false, heard.poll(10, TimeUnit.SECONDS))
        client.sendAudio(ByteArray(320))
        assertEquals("open the door" to true, heard.poll(10, TimeUnit.SECONDS))
        client.closeSocket()

        val audio = offMain { client.getTTSAudio("hello there", "en-US", "FEMALE", 1.0f, 1.5f) }
        // The reply is checked only for the RIFF header of a WAV file, and the server is checked
        // for having received the text.
        assertEquals("RIFF", String(audio.copyOfRange(0, 4)))
        assertEquals("hello there", speech.spoken.poll(10, TimeUnit.SECONDS)!!["text"])
    }

    @Test
    fun tokenSignedWithAnotherKeyIsRefused() {
        // This secret differs from the server's, so tokens signed with it are rejected.
        useKey("another secret, also 32 bytes long")
        val client = SpeechApiClient()
        val errors = LinkedBlockingQueue<String>()
        client.listener = object : SpeechApiClient.TranscriptListener {
            override fun onError(message: String) { errors.add(message) }
            override fun onTranscript(transcript: String, isFinal: Boolean) {}
        }
        offMain { client.createSTTConnection("en-US", 16000) }
        // The streaming refusal arrives through onError, not as an exception.
        assertEquals("invalid token", errors.poll(10, TimeUnit.SECONDS))
        // runCatching catches the exception that offMain rethrows from the failed TTS call.
        assertTrue(runCatching { offMain { client.getTTSAudio("hi", "en-US", "MALE", 1f, 1f) } }.isFailure)
    }
}
