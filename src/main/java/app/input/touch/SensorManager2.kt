/*
 * Starts delivering readings for a set of sensor types to one listener, and stops them.
 */
package app.input.touch

public interface SensorManager2 {
    public fun startListening(sensors:MutableSet<SensorType>, listener: SensorListener)
    public fun stop()
}
