/*
 * Groups the scene's element triggers by sensor type and starts the sensor manager for just those
 * types. Each reading goes to every trigger registered for its type, stamped with this tracker's
 * timestamp as it stands when the reading arrives; callers may change that timestamp at any time.
 */
package app.input.touch

import app.sensor.events.Sensor2
import io.vallavo.core.model.Scene

class SensorTracker(scene: Scene, private val sensorManager: SensorManager2, var timestamp:Long)
{
    private val sensorTargets: MutableMap<SensorType, MutableList<Sensor2>> = mutableMapOf()

    init {
        for(sensor in scene.elementTriggers)
        {
            // Triggers without a sensor type are skipped; triggers sharing a type share one list.
            sensor.sensorType?.let {sensorType ->
                val existing = sensorTargets.getOrPut(sensorType) {
                    mutableListOf()
                }
                existing.add(sensor)
            }
        }
        sensorManager.startListening(sensorTargets.keys, object:SensorListener{
            override fun onSensorChanged(sensor: SensorType, value: Float) {
               sensorTargets[sensor]?.forEach {
                   it.update(value, timestamp)
               }
            }
        })
    }

    public fun stop() {
        sensorManager.stop()
    }

}
