/*
 * A delayed response with no layer that only fills its place in the sequence. Every firing returns
 * the same BlankMessage, built once per instance, and it reports no changed properties.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.trigger.BlankMessage
import app.trigger.Message2

class EmptyEffect(
    delay: Expression,
    tracker: ResponseTracker?,
) : DelayedResponse(layer = null, tracker = tracker, delay = delay) {

    private val placeholder = BlankMessage()

    override fun createAction(time: Long): Message2 {
        return placeholder
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
    }
}
