/*
 * Compass trigger that stores each reading under "heading", which is also its main attribute. It
 * forwards every reading to the response group, with no filtering.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.model.enums.TriggerType
import app.range.ResponseGroup

class HeadingSensor(ctx: TriggerObserver, responses: ResponseGroup) :
    SensorBase(TriggerType.COMPASS, ctx, responses) {
    override val sensorType: SensorType
        get() = SensorType.COMPASS

    init {
        state.mainAttributeName = "heading"
    }

    override fun update(value: Float, timestamp: Long) {
        state.putValue("heading", value)
        dispatch(timestamp)
    }
}
