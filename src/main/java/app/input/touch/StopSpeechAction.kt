/*
 * Singleton speech action asking SpeechController to stop the interface.
 */
package app.input.touch

internal object StopSpeechAction : SpeechAction()
