/*
 * Streams microphone audio to a speech-to-text socket and relays the returned text to a
 * VoiceListener. start checks permission through the PermissionHandler, then on an IO coroutine
 * opens the connection and subscribes to AudioEmitter, whose buffers are forwarded to
 * SpeechApiClient. Transcripts arrive in onTranscript and are pushed as onChange on the main
 * thread. A final result either ends the session or, in continuous mode, is appended to
 * committedText. stop, onError and a failed connection each report onEnd with the last transcript.
 * setHost must be called before start, and setListener before results can be delivered.
 */
package app.audio2

import android.util.Log
import app.input.touch.VoiceListener
import app.speech.SpeechApiClient
import app.ui.MainThreadExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VoiceInterface : app.input.touch.VoiceInterface,
    SpeechApiClient.TranscriptListener {
    private var transcript: String = ""
    // Finalized text kept across segments while listening continuously
    private var committedText: String = ""
    private var keepListening: Boolean = false

    private val sttClient = SpeechApiClient().also {
        it.listener = this
    }

    override fun stop() {
        // Clearing here makes the next continuous session start empty. transcript itself is kept,
        // so the posted onEnd still receives the last text.
        committedText = ""
        postTranscriptSink()
        AudioEmitter.removeSubscriber(audioListener)
        sttClient.closeSocket()
    }

    override fun setListener(listener: VoiceListener) {
        transcriptSink = listener
    }

    override fun start(keepListening: Boolean, language: String) {
        Log.i(TAG, "startRecognition")
        // With no host, start does nothing. Without permission it only asks and returns, so
        // nothing connects on this call.
        val host = host ?: return
        if (!host.hasPermission()) {
            host.requestPermission()
            return
        }
        transcript = ""
        this.keepListening = keepListening

        GlobalScope.launch(Dispatchers.IO) {
            try {
                sttClient.createSTTConnection(language, 16000)
                AudioEmitter.addSubscriber(audioListener)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create STT connection", e)
                postTranscriptSink()
            }
        }
    }

    private val audioListener = object : AudioEmitter.AudioSubscriber {
        override fun onAudioData(
            shorts: ShortArray,
            bytes: ByteArray,
        ) {
            // The recorder reuses its buffer and the socket sends later, so a copy is sent.
            sttClient.sendAudio(bytes.copyOf())
        }
    }

    private fun postTranscriptSink() {
        transcriptSink?.let {
            MainThreadExecutor.runOnMainThread {
                it.onEnd(transcript)
            }
        }
    }

    override fun onError(errorMessage: String) {
        Log.e(TAG, "onSpeechError")
        speechListener?.onError(errorMessage)
        postTranscriptSink()
        AudioEmitter.removeSubscriber(audioListener)
    }

    override fun onTranscript(newTranscript: String, isFinal: Boolean) {
        // Each segment's text follows what earlier final segments committed. For example,
        // committed "turn left " plus partial "now" gives "turn left now". A final result in
        // continuous mode then makes that the committed text.
        transcript = committedText + newTranscript
        postTranscriptUpdate()

        if (isFinal) {
            if (keepListening) {
                committedText += newTranscript
            } else {
                stop()
            }
        }
    }

    private fun postTranscriptUpdate() {
        GlobalScope.launch(Dispatchers.Main) {
            transcriptSink?.onChange(transcript)
        }
    }

    private var transcriptSink: VoiceListener? = null
    private var speechListener: SpeechListener? = null
    private var host: PermissionHandler? = null

    fun setSpeechListener(listener: SpeechListener?) {
        speechListener = listener
    }

    fun setHost(host: PermissionHandler?) {
        this.host = host
    }

    companion object {
        private const val TAG = "k"
    }
}
