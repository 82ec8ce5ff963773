package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.interaction.effect.ResponseList
import app.model.enums.TriggerType
import kotlin.math.abs

class ProximitySensor(ctx: TriggerObserver, responses: ResponseList) :
    ResponseSensor(TriggerType.PROXIMITY, ctx, responses) {
    /**
     * When true, any non-zero reading fires; when false, only a zero reading fires.
     */
    private var triggerOnProximate = true

    override val sensorType: SensorType
        get() = SensorType.PROXIMITY

    // Fires when the non-zero state of the reading matches the configured flag
    override fun update(value: Float, timestamp: Long) {
        // Fires on every matching update, not only on a change. Example: with
        // triggerOnProximate = true, 5.0 fires and 0.0 does not.
        if ((abs(value) != 0f) == triggerOnProximate) {
            dispatch(timestamp)
        }
    }

    fun setTriggerOnProximate(value: Boolean) {
        triggerOnProximate = value
    }
}
