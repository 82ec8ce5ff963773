/*
 * Integrates gyroscope-style angular rates on three axes into running angles in degrees and sends
 * each axis's new angle to listeners when it moves.
 */
package io.vallavo.engine.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import app.input.touch.SensorType

class TiltSensor: SensorSource(), SensorEventListener {
    private val axes = arrayOf(SensorType.TILT_X, SensorType.TILT_Y, SensorType.TILT_Z)
    private val angles = floatArrayOf(0f, 0f, 0f)

    /**
     * Starting at 0 makes dt huge on the first event, so the first event only records its
     * timestamp.
     */
    private var lastTimestamp: Long = 0

    override fun onSensorChanged(event: SensorEvent) {
        // Sensor timestamps are in nanoseconds, so dividing converts dt to seconds.
        val dt = (event.timestamp - lastTimestamp) / 1_000_000_000f
        if (dt < 1f) { // skip integration when the previous event is a second or more old
            for (i in 0 until 3) {
                val velocity = event.values[i]
                // Rates within ±0.1 are treated as noise. At 0.5 rad/s with a dt of 0.02 s, the
                // angle grows by about 0.573 degrees.
                if (velocity > 0.1f || velocity < -0.1f) {
                    // integrate angular velocity (rad/s) into degrees
                    this.angles[i] += velocity * 57.29578f * dt
                    this.notifyListeners(this.axes[i], this.angles[i])
                }
            }
        }
        this.lastTimestamp = event.timestamp
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
