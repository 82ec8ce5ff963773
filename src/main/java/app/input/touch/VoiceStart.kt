package app.input.touch

/**
 * Start request; offline and language pass straight to VoiceInterface.start.
 */
internal class VoiceStart(val offline: Boolean, val language: String) : VoiceAction() {

}
