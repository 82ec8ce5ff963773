/*
 * Light trigger that stores each reading under "light", its main attribute, and forwards every
 * reading to the response group unfiltered.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.model.enums.TriggerType
import app.range.ResponseGroup

class LightSensor(ctx: TriggerObserver, responses: ResponseGroup) :
    SensorBase(TriggerType.LIGHT, ctx, responses) {
    override val sensorType: SensorType
        get() = SensorType.LIGHT

    init {
        state.mainAttributeName = "light"
    }

    override fun update(value: Float, timestamp: Long) {
        state.putValue("light", value)
        dispatch(timestamp)
    }
}
