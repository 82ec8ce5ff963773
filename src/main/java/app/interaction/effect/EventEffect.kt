/*
 * Changes a layer's stacking order after a delay. setOrder builds the LayerOrderMessage that
 * createAction later returns as is. Before any setOrder call, or after setOrder(null),
 * createAction returns null. collectProperties reports the layer's ORDER key, so the change shows
 * up among the touched properties.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.LayerOrder
import app.animation.PropertyKey
import app.trigger.LayerOrderMessage
import app.trigger.Message2

class EventEffect(
    layer: Layer,
    delay: Expression,
    tracker: ResponseTracker?,
) : DelayedResponse(layer, delay, tracker) {

    /**
     * Stays null until setOrder gets a non-null order.
     */
    private var event: Message2? = null

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        val target = layer ?: return
        out += ChangeTarget(target.qualifiedName, PropertyKey.ORDER)
    }

    override fun createAction(time: Long): Message2? {
        return event
    }

    fun setOrder(order: LayerOrder?) {
        // With no layer the previous message is left as it was; otherwise it is replaced, and a
        // null order clears it.
        val target = layer ?: return
        event = order?.let { LayerOrderMessage(target.qualifiedName, it) }
    }
}
