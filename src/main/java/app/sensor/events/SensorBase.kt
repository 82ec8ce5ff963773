/*
 * Sensor base whose reactions form a ResponseGroup fed with a value, not just a timestamp.
 * Subclasses set mainAttributeName in init and store each reading under that same key before
 * calling dispatch.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.layer.ChangeTarget
import app.interaction.effect.SimpleResponse
import app.model.enums.TriggerType
import app.range.ResponseGroup
import app.scene.player.EngineHandle

abstract class SensorBase(
    type: TriggerType,
    ctx: TriggerObserver,
    private val responses: ResponseGroup
) : Sensor2(type, ctx) {
    override fun subscribe(callback: (SimpleResponse) -> Unit) {}

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectProperties(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.setContext(context)
    }

    /**
     * Passes state.mainValue, so the value must be stored before this call.
     */
    protected fun dispatch(timestamp: Long) {
        responses.update(state.mainValue, timestamp)
    }

    public override fun reset() {
    }
}
