/*
 * Base for sensor adapters: it keeps listeners and sends every value to each one in the order they
 * were added.
 */
package io.vallavo.engine.event

import app.input.touch.SensorListener
import app.input.touch.SensorType

abstract class SensorSource {

    private val listeners = mutableListOf<SensorListener>()

    /**
     * Duplicates are kept, so a listener added twice is called twice, and listeners cannot be
     * removed.
     */
    fun addListener(listener: SensorListener) {
        listeners.add(listener)
    }

    protected fun notifyListeners(sensor: SensorType, value: Float) {
        listeners.forEach { listener ->
            listener.onSensorChanged(sensor, value)
        }
    }
}
