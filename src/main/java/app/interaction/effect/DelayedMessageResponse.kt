/*
 * Posts a channel message built from the target, label, id and optional expression through the
 * inherited delay and repeat scheduling; it has no layer.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.model.enums.MessageTarget
import app.trigger.ChannelMessage
import app.trigger.Message2

class DelayedMessageResponse(
    private val channel: MessageTarget,
    private val label: String?,
    private val messageId: String,
    private val expression: Expression?,
    fDelay: Expression,
    u: ResponseTracker?
) : DelayedResponse(null, fDelay, u) {
    override fun createAction(time: Long): Message2 {
        // A new message object is built on every execution rather than reused.
        return ChannelMessage(channel, label, messageId, expression)
    }
}
