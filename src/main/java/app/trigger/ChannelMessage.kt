package app.trigger

import app.expression.ast.Expression
import app.input.touch.MessageRef
import app.model.enums.MessageTarget

class ChannelMessage(
     val channel: MessageTarget,
     val tag: String?,
     val messageId: String,
     val interval: Expression?
) : Message2(false) {

    override fun matchesLayer(layerId: String): Boolean {
        return false
    }

    /**
     * Evaluates interval on every call; a null interval yields a null value.
     */
    fun buildInfo(): MessageRef {
        return MessageRef(this.messageId, interval?.evaluateString())
    }
}
