/*
 * Drives two voice paths end to end under Robolectric. In the first, microphone samples fed
 * through ShadowAudioRecord are streamed by VoiceInterface to the server from SpeechServerStandIn,
 * and the transcripts come back to a VoiceListener. In the second, a pie's on-load speak response
 * is sent by SpeechPlayer to the same server, and the reply is saved as a file in the cache. The
 * init block has to run before either test, because it supplies the Remote Config defaults and the
 * speechAddress setting. Callbacks arrive on the main thread while the server works on its own
 * threads, so both tests advance the main looper through runMainUntil.
 */
package app.audio2

import android.app.Activity
import android.os.Looper
import app.input.touch.VoiceListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.play.PPPieView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import standin.speech.SpeechServerStandIn

/** The microphone's words come back as a transcript, and a pie's speak response is played. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class VoiceInterfaceTest {
    private val secret = "0123456789abcdef0123456789abcdef"
    /**
     * JUnit builds a new instance of the class for each test method, so each test starts its own
     * server, and stop closes it again.
     */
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
        // The audio source provider is static in ShadowAudioRecord, so it is cleared here to keep
        // a later test's AudioRecord from reading this test's lambda.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Advances the paused main looper by 50 ms and then sleeps 10 ms of real time, so that
     * main-thread callbacks run while the background threads make progress. After 10 seconds of
     * wall time it stops, and the final assertion fails.
     */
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
                // Sleeps for as long as size samples last at 16 kHz, so 1600 samples take 100 ms
                // and reads are paced like a live microphone.
                Thread.sleep(size / 16L)
                data.fill(0, offset, offset + size)
                // The words are sent only after the server has recorded a start request, and only
                // once, so they cannot be read before recognition begins.
                if (!spoken && speech.starts.isNotEmpty()) {
                    spoken = true
                    // Packs each pair of bytes into one little-endian 16-bit sample. The text is
                    // 14 bytes, which gives 7 samples, and the first sample is the first byte plus
                    // the second byte shifted left by 8.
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
        // The final transcript must be exactly the packed text, so the byte order above has to
        // match the way the server reads the samples.
        assertEquals(listOf("open the door!"), ends)
        assertEquals("open the door!", changes.last())
        // The start request the server recorded must carry the language code that was passed to
        // start.
        assertEquals("en-US", speech.starts.poll()!!["languageCode"])
    }

    @Test
    fun speakResponseIsSpokenAtItsPitchAndSpeedAndPlayed() {
        // Every MediaPlayer reports a duration of 840 ms with no preparation delay, so playback
        // can be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(840, 0) }
        ShadowChoreographer.setPaused(true)
        val pieDir = Files.createTempDirectory("pie").toFile()
        // The single scene's load interaction holds one speak response with delay 0, so setting
        // the pie on the view is enough to trigger the request.
        File(pieDir, "data.json").writeText("""
            {"modelVersion": 20, "baseModelVersion": 20, "initialSceneId": "s1",
             "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800, "orientation": "PORTRAIT"},
             "scenes": [{"id": "s1", "layers": [], "interactions": [
               {"id": "load", "type": "xid_on_load", "responses": [
                {"id": "say", "type": "xid_res_speak", "action": "START", "text": "hello there",
                 "language": "en-US", "gender": "FEMALE", "speed": 1.5, "pitch": 0.8, "delay": "0"}]}]}]}
        """.trimIndent())
        // Played as PlayFragment plays a pie: a PPPieView whose speech interface is a SpeechPlayer.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "tts").apply { mkdirs() }
        val errors = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PPPieView(activity)
        view.setSpeechInterface(SpeechPlayer(dir).apply {
            setCallback(object : SpeechListener { override fun onError(errorMessage: String) { errors.add(errorMessage) } })
        })
        activity.setContentView(view)
        view.setPie(VallaVoEngine.loadPieFromDirectory(pieDir, null))

        // The wait ends once the tts cache directory holds a non-empty file, which means
        // SpeechPlayer has written the server's reply.
        runMainUntil { dir.listFiles()!!.any { it.length() > 0 } }
        assertEquals(listOf<String>(), errors)
        val asked = speech.spoken.poll()!!
        // Pitch and speed are compared as strings in the request, so the model's 0.8 and 1.5 must
        // arrive under the right keys and must not be swapped.
        assertEquals(listOf("hello there", "FEMALE", "0.8", "1.5"), listOf("text", "gender", "pitch", "speed").map { asked[it] })
        // There must be exactly one file in the directory, and it must start with a RIFF header.
        assertEquals("RIFF", String(dir.listFiles()!!.single().readBytes().copyOfRange(0, 4)))
    }
}
