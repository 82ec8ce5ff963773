/*
 * Abstract trigger for device sensors. Each subclass names the SensorType it consumes and receives
 * readings through update along with their timestamp.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.model.enums.TriggerType
import app.trigger2.Trigger

abstract class Sensor2(type: TriggerType, ctx: TriggerObserver) : Trigger(type, ctx) {
    public override fun reset() {
    }

    abstract val sensorType: SensorType

    abstract fun update(value: Float, timestamp: Long)
}
