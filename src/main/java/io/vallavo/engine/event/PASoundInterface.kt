/*
 * Kept interface through which SensorListener instances are registered and unregistered.
 */
package io.vallavo.engine.event

import androidx.annotation.Keep
import app.input.touch.SensorListener

@Keep
interface PASoundInterface {
    fun addListener(listener: SensorListener)

    fun removeListener(sensorListener: SensorListener)
}
