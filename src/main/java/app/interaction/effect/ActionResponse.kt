/*
 * Sends a fixed speech action as its message once the inherited delayed scheduling fires; it has
 * no layer, so it touches no layer properties.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.input.touch.SpeechAction
import app.trigger.ActionMessage
import app.trigger.Message2

class ActionResponse(
    private val action: SpeechAction,
    fDelay: Expression,
    u: ResponseTracker?
) : DelayedResponse(null, fDelay, u) {

    override fun createAction(time: Long): Message2 = ActionMessage(action)
}
