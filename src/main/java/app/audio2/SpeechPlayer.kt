/*
 * Speaks text by fetching synthesized audio from SpeechApiClient, writing it to one temp file in
 * the given directory and playing that file with a single MediaPlayer. speak launches the work on
 * the main dispatcher and returns at once. The SpeechCallback is told onDone, on the main thread,
 * when playback completes, fails or is stopped. The SpeechListener only hears onError, from
 * failures during synthesis or player setup.
 */
package app.audio2

import android.media.AudioAttributes
import android.media.AudioManager
import android.util.Log
import app.audio.MediaPlayerHelper
import app.input.touch.SpeechCallback
import app.input.touch.SpeechInterface
import app.model.enums.Gender
import app.speech.SpeechApiClient
import app.ui.MainThreadExecutor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * SpeechApi based implementation of SpeechInterface
 */
class SpeechPlayer(directory: File?) : SpeechInterface {
    companion object {
        private const val TAG = "j"
    }

    private val synthesizer = SpeechApiClient()
    private val directory = directory
    private val mediaPlayer = MediaPlayerHelper.createMediaPlayer(
        AudioAttributes.USAGE_MEDIA,
        AudioAttributes.CONTENT_TYPE_SPEECH,
        AudioManager.STREAM_MUSIC
    )
    /**
     * Created lazily once and then reused, so each new utterance overwrites the previous audio.
     */
    private var tempFile: File? = null

    override fun setCallback(observer: SpeechCallback) {
        this.observer = observer
    }

    fun setCallback(callback: SpeechListener?) {
        this.callback = callback
    }

    fun getCallback(): SpeechListener? {
        return this.callback
    }

    private var observer: SpeechCallback? = null
    private var callback: SpeechListener? = null

    /**
     * If createTempFile throws, tempFile stays null and speak reports the failure to the observer.
     */
    private fun getTempFile(directory: File): File {
        return tempFile ?: run {
            val f = File.createTempFile("tts", null, directory)
            tempFile = f
            f
        }
    }

    private fun notifyObserver() {
        observer?.let {
            MainThreadExecutor.runOnMainThread { it.onDone() }
        }
    }

    private suspend fun synthesizeTextAndWriteAudioFile(
        text: String,
        language: String,
        gender: Gender,
        pitch: Float,
        speed: Float,
        file: File
    ) {
        val response = synthesizer.getTTSAudio(
            text = text,
            language = language,
            gender = when (gender) {
                Gender.MALE -> "MALE"
                Gender.FEMALE -> "FEMALE"
            },
            pitch = pitch,
            speed = speed
        )

        FileOutputStream(file).use { output -> output.write(response) }
    }

    /**
     * Notifies the observer even if nothing was playing.
     */
    override fun stop() {
        mediaPlayer.stop()
        notifyObserver()
    }

    override fun speak(
        text: String,
        language: String,
        gender: Gender,
        pitch: Float,
        speed: Float
    ) {
        // With no directory there is no speech and no notification. A call made while audio is
        // playing is also dropped silently, neither queued nor interrupting.
        val localDirectory = directory ?: return
        if (mediaPlayer.isPlaying) {
            return
        }

        val file = try {
            getTempFile(localDirectory)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start speech", e)
            notifyObserver()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                synthesizeTextAndWriteAudioFile(
                    text, language, gender, pitch, speed, file
                )
                mediaPlayer.reset()
                // The player takes the descriptor during setDataSource, so closing the stream
                // afterwards does not affect playback.
                FileInputStream(file).use { fis ->
                    mediaPlayer.setDataSource(fis.fd)
                }

                // Prepare asynchronously and start as soon as the player signals it's ready.
                mediaPlayer.prepareAsync()
                mediaPlayer.setOnPreparedListener {
                    it.start()
                }
                mediaPlayer.setOnCompletionListener {
                    notifyObserver()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and the observer is notified once.
                mediaPlayer.setOnErrorListener {mp, code, extra ->
                    mp.stop()
                    notifyObserver()
                    true
                }
            } catch (e : Exception) {
                Log.e(TAG, "Failed to play speech", e)
                // Only the failure path calls the error callback; normal completion notifies just
                // the observer.
                callback?.onError(e.toString())
                notifyObserver()
            }
        }
    }
}
