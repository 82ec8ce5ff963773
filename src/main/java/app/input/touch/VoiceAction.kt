/*
 * Sealed base for the voice recognition requests handled by VoiceController.onAction.
 */
package app.input.touch

sealed class VoiceAction
