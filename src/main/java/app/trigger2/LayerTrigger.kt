/*
 * Base for pointer triggers attached to a layer, with enabled and ready flags and an optional
 * touch session. Subclasses supply a gesture descriptor and handle touch trackers. setReady is
 * protected, so only subclasses change readiness, while enabled and the session are set from
 * outside.
 */
package app.trigger2

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.input.touch.TriggerGroup
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import io.vallavo.core.utils.ValueHolder

abstract class LayerTrigger(
    type: TriggerType,
    ctx: TriggerObserver?,
    layer: Layer,
) : Trigger(type, ctx) {

    private val layerHolder = ValueHolder(layer)

    val layer: Layer get() = layerHolder.value

    /**
     * A new trigger starts disabled and ready, with no session until setSession is called.
     */
    private var enabled = false
    private var ready = true
    private var session: TriggerGroup? = null

    protected val currentSession get() = session

    abstract val descriptor: PointerGesture

    fun isReady(): Boolean = ready

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    protected fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setSession(session: TriggerGroup) {
        this.session = session
    }

    abstract fun handle(tracker: TouchTracker)

    /**
     * By default two triggers match when their gesture descriptors are paired, as decided by
     * isPairedWith.
     */
    open fun matches(other: LayerTrigger): Boolean =
        descriptor.isPairedWith(other.descriptor)

    open fun isAvailable(): Boolean = true

}
