package app.trigger

import app.expression.ast.Expression
import app.input.touch.MessageRef
import app.model.enums.MessageTarget

class ChannelMessage(
     val channel: MessageTarget,
     val tag: String?,
     val messageId: String,
     val payload: Expression?
) : Message2(false) {

    override fun matchesLayer(layerId: String): Boolean {
        return false
    }

    /**
     * Evaluates payload on every call; a null payload yields a null value.
     */
    fun buildInfo(): MessageRef {
        return MessageRef(this.messageId, payload?.evaluateString())
    }
}
