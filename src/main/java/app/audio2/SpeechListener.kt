/*
 * Implementers get each failure only as a message string through onError.
 */
package app.audio2

/**
 * Told when speech recognition (VoiceInterface) or speech playback (SpeechPlayer) fails.
 */
interface SpeechListener {
    fun onError(errorMessage: String)
}
