/*
 * Forwards the first value of every event to listeners under the type given at construction, with
 * no filtering or change detection.
 */
package io.vallavo.engine.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import app.input.touch.SensorType

/**
 * dispatches events for sensor with one axis
 */
public class SingleAxisSensor(private val sensor: SensorType): SensorSource(), SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        notifyListeners(this.sensor, event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
