/*
 * Base class for drag-style layer gestures. beginDrag, updateDrag and endDrag each stamp the
 * shared state's timestamp and then notify listeners, the session and the observer, and they are
 * meant to be called in that order.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.interaction.behavior.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger2.LayerTrigger

abstract class TouchGesture(
    type: TriggerType,
    ctx: TriggerObserver?,
    layer: Layer,
    val listeners: ResponseList
) : LayerTrigger(type, ctx, layer) {
    protected fun updateDrag(timestamp: Long) {
        state.timestamp = timestamp
        listeners.forEachResponse { it.onDrag(state) }
    }

    protected fun endDrag(timestamp: Long) {
        state.timestamp = timestamp
        listeners.forEachResponse { it.onDragEnd(state) }
        currentSession?.onEnded(this)
        // toInt keeps only the low 32 bits of the Long timestamp.
        ctx?.endEvent(timestamp.toInt())
    }

    protected fun beginDrag(timestamp: Long) {
        state.timestamp = timestamp
        // The observer fires before the listeners start, and the session is told the trigger is
        // active last.
        ctx?.fireEvent(timestamp.toInt())
        listeners.onDragStart(state)
        currentSession?.onActivated(this)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        listeners.collectProps(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        listeners.apply(context)
    }

    /**
     * Empty, so these responses are not reported through the subscribe callback.
     */
    override fun subscribe(callback: (SimpleResponse) -> Unit) {}
}
