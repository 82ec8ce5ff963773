/*
 * Speech engine abstraction: speak text with voice settings, stop, and register the done callback.
 */
package app.input.touch

import app.model.enums.Gender

public interface SpeechInterface {
    public fun stop()
    public fun setCallback(callback: SpeechCallback)
    public fun speak(text: String, language: String, gender:Gender, pitch:Float, speed:Float)

}
