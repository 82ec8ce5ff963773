/*
 * Callback that receives each reading as a sensor type and float value.
 */
package app.input.touch

public interface SensorListener {
    public fun onSensorChanged(sensor: SensorType, value: Float)
}
