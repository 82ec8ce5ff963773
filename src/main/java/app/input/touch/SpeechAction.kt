/*
 * Sealed base for the speech requests handled by SpeechController.onAction.
 */
package app.input.touch

sealed class SpeechAction
