/*
 * A message that wraps a VoiceAction, has a timeout and matches no layer.
 */
package app.trigger

import app.input.touch.VoiceAction

class RawActionMessage(val action: VoiceAction) : Message2(true) {

    override fun matchesLayer(layerId: String): Boolean {
        return false
    }

}
