/*
 * Receives interim transcript changes and the transcript at the end of recognition.
 */
package app.input.touch

public interface VoiceListener {
    public fun onEnd(transcript: String)
    public fun onChange(transcript: String)
}
