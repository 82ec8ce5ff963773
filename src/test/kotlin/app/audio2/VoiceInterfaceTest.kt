package app.audio2

import android.os.Looper
import app.input.touch.SpeechCallback
import app.input.touch.VoiceListener
import app.model.enums.Gender
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import standin.speech.SpeechServerStandIn

/** S10: the microphone's words come back as a transcript, and spoken text is played. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class VoiceInterfaceTest {
    private val secret = "0123456789abcdef0123456789abcdef"
    private val speech = SpeechServerStandIn(secret).start()

    init {
        // The signing key as Remote Config hands it out, and the speech server in the app's settings.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("speech_prod" to
            JSONObject().put("key_id", "key-1").put("key_secret", secret).toString()))
        AppContainer.getInstance().config.setPreference("speechAddress", speech.address)
    }

    @After
    fun stop() {
        speech.close()
        ShadowAudioRecord.clearSource()
    }

    private fun runMainUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun speechToTextReachesTheVoiceListener() {
        // A microphone at 16 kHz: silence until the server has started listening, then the words
        // once, then silence. A blocking read waits for its samples, as the real one does.
        val words = "open the door!".toByteArray()
        var spoken = false
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L)
                data.fill(0, offset, offset + size)
                if (!spoken && speech.starts.isNotEmpty()) {
                    spoken = true
                    for (i in 0 until words.size / 2) data[offset + i] = (words[2 * i] + (words[2 * i + 1].toInt() shl 8)).toShort()
                }
                return size
            }
        } }
        val changes = mutableListOf<String>()
        val ends = mutableListOf<String>()
        VoiceInterface().apply {
            setHost(object : PermissionHandler {
                override fun hasPermission() = true
                override fun requestPermission() {}
            })
            setListener(object : VoiceListener {
                override fun onChange(transcript: String) { changes.add(transcript) }
                override fun onEnd(transcript: String) { ends.add(transcript) }
            })
        }.start(false, "en-US")

        runMainUntil { ends.isNotEmpty() }
        assertEquals(listOf("open the door!"), ends)
        assertEquals("open the door!", changes.last())
        assertEquals("en-US", speech.starts.poll()!!["languageCode"])
    }

    @Test
    fun textToSpeechPlaysTheReturnedAudio() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(840, 0) }
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "tts").apply { mkdirs() }
        var done = false
        val errors = mutableListOf<String>()
        SpeechPlayer(dir).apply {
            setCallback(object : SpeechCallback { override fun onDone() { done = true } })
            setCallback(object : SpeechListener { override fun onError(errorMessage: String) { errors.add(errorMessage) } })
        }.speak("hello there", "en-US", Gender.FEMALE, 1f, 1f)

        runMainUntil { done }
        assertEquals(listOf<String>(), errors)
        assertEquals("hello there", speech.spoken.poll())
        assertEquals("RIFF", String(dir.listFiles()!!.single().readBytes().copyOfRange(0, 4)))
    }
}
