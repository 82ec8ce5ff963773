/*
 * Wraps a VoiceAction as a delayed response with no layer, and each time it fires, createAction
 * ignores the time and builds a new RawActionMessage for that action.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.input.touch.VoiceAction
import app.trigger.Message2
import app.trigger.RawActionMessage

class ActionEffect(
    private val action: VoiceAction,
    delay: Expression,
    tracker: ResponseTracker?,
) : DelayedResponse(layer = null, tracker = tracker, delay = delay) {

    override fun createAction(time: Long): Message2 {
        return RawActionMessage(action)
    }
}
