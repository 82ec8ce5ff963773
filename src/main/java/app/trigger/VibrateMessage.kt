/*
 * A message that pairs an iOS HapticFeedback with an Android InputGesture; it has a timeout and
 * matches no layer.
 */
package app.trigger

import app.model.enums.HapticFeedback
import app.model.enums.InputGesture

class VibrateMessage(val iosVibrateType: HapticFeedback, val androidVibrateType: InputGesture) : Message2(true) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
