/*
 * A message that wraps a SpeechAction, has a timeout and matches no layer.
 */
package app.trigger

import app.input.touch.SpeechAction

class ActionMessage(val action: SpeechAction) : Message2(true) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
