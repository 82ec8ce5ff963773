/*
 * Singleton voice action asking VoiceController to end listening.
 */
package app.input.touch

internal object VoiceEnd : VoiceAction()
