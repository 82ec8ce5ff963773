/*
 * Base class for layer gestures that own a ResponseList. It passes subscription, dependency and
 * key collection, and the engine context on to that list. It also gives subclasses the scheduler
 * for deferred work and a single completion routine.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.scene.player.MessageScheduler
import app.trigger2.LayerTrigger

abstract class GestureBase(
    type: TriggerType,
    ctx: TriggerObserver?,
    layer: Layer,
    private val listeners: ResponseList
) : LayerTrigger(type, ctx, layer) {
    /**
     * Returns null until a context has been set.
     */
    fun getHandler(): MessageScheduler? {
        return currentContext?.taskScheduler
    }

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        listeners.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        listeners.collectDependencies(out)
    }

    override fun collectKeys(out: MutableSet<String>) {
        listeners.collectNames(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        listeners.applyContext(context)
    }

    /**
     * Completion order: the session sees the trigger activated and then ended, then the observer
     * is notified, and then the responses run with the same timestamp.
     */
    protected fun finish(timestamp: Long) {
        currentSession?.onActivated(this)
        currentSession?.onEnded(this)
        ctx?.extendOrFireAt(timestamp)
        listeners.execute(timestamp)
    }
}
