/*
 * Sound trigger that stores each reading under "decibels", its main attribute, and forwards every
 * reading to the response group.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.model.enums.TriggerType
import app.range.ResponseGroup

class SoundSensor(ctx: TriggerObserver, responses: ResponseGroup) :
    SensorBase(TriggerType.SOUND, ctx, responses) {
    override val sensorType: SensorType
        get() = SensorType.SOUND

    init {
        state.mainAttributeName = "decibels"
    }

    override fun update(value: Float, timestamp: Long) {
        state.putValue("decibels", value)
        dispatch(timestamp)
    }
}
