/*
 * Sensor base whose reactions form a ResponseList. It hands subscription, dependency collection
 * and the engine context to that list. Subclasses call dispatch when a reading qualifies, which
 * runs the responses directly without notifying the observer.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

abstract class ResponseSensor(type: TriggerType, ctx: TriggerObserver, private val responses: ResponseList) :
    Sensor2(type, ctx) {
    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    protected fun dispatch(timestamp: Long) {
        responses.execute(timestamp)
    }

    public override fun reset() {
    }
}
