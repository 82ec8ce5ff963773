/*
 * Triggers haptic feedback after a delay by posting one reused vibration message built from both
 * platform feedback types; it has no layer.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.model.enums.HapticFeedback
import app.model.enums.InputGesture
import app.trigger.Message2
import app.trigger.VibrateMessage

class VibrateResponse(
    iosVibrateType: HapticFeedback,
    androidVibrateType: InputGesture,
    fDelay: Expression,
    u: ResponseTracker?
) : DelayedResponse(null, fDelay, u) {

    /**
     * Created once, so each execution posts this same instance.
     */
    private val vibration = VibrateMessage(iosVibrateType, androidVibrateType)

    override fun createAction(time: Long): Message2? = vibration
}
