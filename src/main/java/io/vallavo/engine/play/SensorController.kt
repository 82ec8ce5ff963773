/*
 * Turns a set of requested SensorType values into registrations of Android sensors, plus the
 * optional sound interface, all feeding one SensorListener. startListening creates a wrapper
 * object for each available hardware sensor and registers it with the SensorManager. The wrapper
 * is also recorded in a set so that stop can unregister it. When a device lacks a sensor, only a
 * warning is logged and that type is skipped.
 */
package io.vallavo.engine.play

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import app.input.touch.SensorListener
import app.input.touch.SensorManager2
import app.input.touch.SensorType
import io.vallavo.engine.event.PASoundInterface
import io.vallavo.engine.event.ProximitySensor
import io.vallavo.engine.event.SingleAxisSensor
import io.vallavo.engine.event.TiltSensor
import java.util.LinkedHashSet

/**
 * Implements SensorManager2 so the player can request sensors by type without touching Android
 * APIs.
 */
class SensorController(
    private val sensorManager: SensorManager,
    private var soundInterface: PASoundInterface?
) : SensorManager2 {
    /**
     * Non-null only between startListening and stop; stop uses it to tell whether anything is
     * active.
     */
    private var listener: SensorListener? = null
    /**
     * LinkedHashSet keeps registration order, and stop unregisters the wrappers in that order.
     */
    private val listeners: MutableSet<SensorEventListener> = LinkedHashSet()

    private fun initProximitySensor(listener: SensorListener) {
        Log.i(TAG, "Initializing Proximity sensor")
        val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (sensor == null) {
            Log.w(TAG, "Failed to get Proximity sensor")
            return
        }

        val proximitySensor = ProximitySensor()
        proximitySensor.addListener(listener)
        sensorManager.registerListener(proximitySensor, sensor, SensorManager.SENSOR_DELAY_UI)
        listeners.add(proximitySensor)
    }

    /**
     * Also used for the light sensor: any single-value hardware sensor is wrapped in a
     * SingleAxisSensor tagged with the requested type.
     */
    private fun initCompassSensor(
        sensorType: SensorType, deviceSensorType: Int,
        listener: SensorListener
    ) {
        Log.i(TAG, "Initializing Compass $sensorType")
        val sensor: Sensor? = sensorManager.getDefaultSensor(deviceSensorType)
        if (sensor == null) {
            Log.w(TAG, "Failed to get compass ppSensor")
            return
        }

        val singleAxisSensor = SingleAxisSensor(sensorType)
        singleAxisSensor.addListener(listener)
        sensorManager.registerListener(singleAxisSensor, sensor, SensorManager.SENSOR_DELAY_UI)
        listeners.add(singleAxisSensor)
    }

    private fun initSoundSensor(listener: SensorListener) {
        Log.i(TAG, "Initializing sound sensor")
        soundInterface?.addListener(listener)
    }

    private fun initTiltSensor(listener: SensorListener) {
        Log.i(TAG, "Initializing Tilt sensor")
        val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        if (sensor == null) {
            Log.w(TAG, "Failed to get gyroscope sensor")
            return
        }

        val tiltSensor = TiltSensor()
        tiltSensor.addListener(listener)

        sensorManager.registerListener(tiltSensor, sensor, SensorManager.SENSOR_DELAY_UI)
        listeners.add(tiltSensor)
    }

    /**
     * Calling stop twice, or before startListening, does nothing because listener is already null.
     */
    override fun stop() {
        val listener = listener ?: return
        this.listener = null
        for (sensorListener in listeners) {
            sensorManager.unregisterListener(sensorListener)
        }
        // The listener is removed from whichever sound interface is set at this moment.
        soundInterface?.removeListener(listener)
    }

    /**
     * TILT_X, TILT_Y and TILT_Z all share one gyroscope registration, so asking for any of them
     * starts tilt tracking once.
     */
    override fun startListening(sensors: MutableSet<SensorType>, listener: SensorListener) {
        this.listener = listener

        if (sensors.contains(SensorType.TILT_X) ||
            sensors.contains(SensorType.TILT_Y) ||
            sensors.contains(SensorType.TILT_Z)
        ) {
            initTiltSensor(listener)
        }
        if (sensors.contains(SensorType.PROXIMITY)) {
            initProximitySensor(listener)
        }
        if (sensors.contains(SensorType.COMPASS)) {
            // COMPASS reads Android's orientation sensor type rather than the magnetometer.
            initCompassSensor(SensorType.COMPASS, Sensor.TYPE_ORIENTATION, listener)
        }
        if (sensors.contains(SensorType.LIGHT)) {
            initCompassSensor(SensorType.LIGHT, Sensor.TYPE_LIGHT, listener)
        }
        if (sensors.contains(SensorType.SOUND)) {
            initSoundSensor(listener)
        }
    }

    fun setSoundInterface(soundInterface: PASoundInterface?) {
        this.soundInterface = soundInterface
    }

    companion object {
        private val TAG = SensorController::class.java.simpleName
    }
}
