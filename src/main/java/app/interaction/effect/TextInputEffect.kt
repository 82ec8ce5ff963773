/*
 * Sends a text input layer a message carrying `flag` once the delay from `DelayedResponse` has
 * passed.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.TextInputElement
import app.trigger.LayerMessage
import app.trigger.Message2

class TextInputEffect(
    textInputLayer: TextInputElement,
    flag: Boolean,
    fDelay: Expression,
    updater: ResponseTracker?
) : DelayedResponse(textInputLayer, fDelay, updater) {
    /**
     * Built once and returned by every `createAction` call.
     */
    private val animation = LayerMessage(textInputLayer, flag)

    override fun createAction(time: Long): Message2 = animation
}
