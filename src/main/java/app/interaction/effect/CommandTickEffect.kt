/*
 * Runs a command built by a ResponseFactory against a MediaElement after a delay. Every
 * createAction call returns the same VariableMessage, and each tick of it asks the factory for a
 * fresh command and submits it to the layer. No changed properties are reported.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.MediaElement
import app.trigger.Message2
import app.trigger.VariableMessage

class CommandTickEffect(
    layer: MediaElement,
    private val command: ResponseFactory,
    delay: Expression,
    tracker: ResponseTracker?,
) : DelayedResponse(layer, delay, tracker) {

    private val timer = object : VariableMessage(layer.qualifiedName, null, false) {
        override fun onTick(time: Long) {
            applyCommand()
        }
    }

    private fun applyCommand() {
        // Returns without submitting anything when the inherited layer is not a MediaElement or
        // the factory yields null for this tick.
        val layer = layer as? MediaElement ?: return
        val cmd = command.create() ?: return
        layer.submitCommand(cmd)
    }

    override fun createAction(time: Long): Message2 {
        return timer
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
    }
}
