/*
 * Turns raw proximity readings into near or far and tells listeners only when that state flips,
 * sending 1 for near and 0 for far.
 */
package io.vallavo.engine.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import app.input.touch.SensorType

public class ProximitySensor: SensorSource(), SensorEventListener {
    private var proximityNear: Boolean? = null

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return

        // A reading below the sensor's maximum range counts as near; with a maximum range of 5, a
        // reading of 0 is near and a reading of 5 is far.
        val currentProximityNear = event.values[0] < event.sensor.maximumRange
        val lastProximityNear = proximityNear

        // The first event only records the state, because there is nothing yet to compare it with.
        if (lastProximityNear != null && currentProximityNear != lastProximityNear) {
            notifyListeners(SensorType.PROXIMITY, if (currentProximityNear) 1f else 0f)
        }

        proximityNear = currentProximityNear
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

}
