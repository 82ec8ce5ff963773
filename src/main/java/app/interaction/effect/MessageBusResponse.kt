/*
 * Cancels scheduled work for either a layer or a variable after a delay. The first constructor
 * sets only the layer and the second only the variable. execute builds a MessageBusAction, posts
 * it and then hands it the id returned by the scheduler. When the action ticks, it uses that id to
 * finish the layer's animations and cancel the layer's entry, or to cancel the variable's entry.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.scene.player.MessageScheduler
import app.trigger.VariableMessage
import app.variables.Variable
import io.vallavo.core.utils.Interpolations

class MessageBusResponse : SimpleResponse {

    private val variable: Variable<*>?
    private val delay: Expression

    constructor(layer: Layer, fDelay: Expression, u1: ResponseTracker?) : super(layer, u1) {
        this.variable = null
        this.delay = fDelay
    }

    constructor(variable: Variable<*>, fDelay: Expression, u1: ResponseTracker?) : super(null, u1) {
        this.variable = variable
        this.delay = fDelay
    }

    override fun execute(time: Long) {
        // Without a scheduler the method returns before any action is built.
        val scheduler = scheduler ?: return
        val action = MessageBusAction(scheduler, layer, variable)
        val delayMs = Interpolations.toMillis(delay, 0L)
        val updater = updater
        val id = updater?.lastId
        // The recorded start and end are both the post time, since this action carries no duration
        // of its own.
        val callback = if (updater?.isAttached() == true && id != null){
            { t: Long, i: Int -> this.updater!!.recordLong(id, i, delayMs, t, t) }
        } else {
            null
        }
        // The id is stored only after post returns; if the action ticks while value is still null,
        // onTick does nothing.
        action.setValue(scheduler.post(action, null, delayMs, callback))
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) = Unit

    /**
     * On tick, finishes the layer's animations and cancels the layer's entry with the id set
     * through [setValue], or, without a layer, cancels the variable's entry with that id.
     */
    class MessageBusAction(
        private val messageBus: MessageScheduler,
        private val layer: Layer?,
        private val variable: Variable<*>?
    ) : VariableMessage(null, null, false) {

        private var value: Int? = null

        override fun onTick(time: Long) {
            val id = value ?: return
            val currentLayer = layer
            val currentVariable = variable
            // A layer takes precedence over a variable; with neither set, the tick does nothing.
            if (currentLayer != null) {
                currentLayer.finishAnimations()
                messageBus.cancelLayer(currentLayer.qualifiedName, id)
            } else if (currentVariable != null) {
                messageBus.cancelVariable(currentVariable, id)
            }
        }

        fun setValue(value: Int?) {
            this.value = value
        }
    }
}
