/*
 * Tilt trigger for one axis that stores each reading under "tiltAmount" and forwards every reading
 * to the response group.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.SensorType
import app.model.enums.Axis3D
import app.model.enums.TriggerType
import app.range.ResponseGroup

class TiltSensor(ctx: TriggerObserver, axis: Axis3D, responses: ResponseGroup) :
    SensorBase(TriggerType.TILT, ctx, responses) {
    /**
     * Fixed at construction: X, Y and Z map to TILT_X, TILT_Y and TILT_Z.
     */
    override val sensorType: SensorType = when (axis) {
        Axis3D.X -> SensorType.TILT_X
        Axis3D.Y -> SensorType.TILT_Y
        Axis3D.Z -> SensorType.TILT_Z
    }

    init {
        state.mainAttributeName = "tiltAmount"
    }

    override fun update(value: Float, timestamp: Long) {
        state.putValue("tiltAmount", value)
        dispatch(timestamp)
    }
}
