package app.input.touch

/**
 * Start request; continuous and language pass straight to VoiceInterface.start.
 */
internal class VoiceStart(val continuous: Boolean, val language: String) : VoiceAction() {

}
