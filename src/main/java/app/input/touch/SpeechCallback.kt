/*
 * Single-method callback that SpeechController registers to learn that speech is done.
 */
package app.input.touch

public interface SpeechCallback {
    public fun onDone()
}
