/*
 * Turns microphone buffers into a peak loudness reading in decibels and passes it to registered
 * SensorListeners as SOUND events. When the first listener arrives, capture starts through
 * AudioEmitter if the permission handler reports permission; otherwise the handler is asked to
 * request it. Removing the last listener unsubscribes. The listening flag keeps the sensor
 * subscribed to AudioEmitter at most once.
 */
package app.audio2

import android.util.Log
import app.input.touch.SensorListener
import app.input.touch.SensorType
import io.vallavo.engine.event.PASoundInterface
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.ln

class PASoundSensor : PASoundInterface {
    companion object {
        private const val TAG = "i"
    }

    private val listeners = CopyOnWriteArrayList<SensorListener>()
    private var permissionHandler: PermissionHandler? = null
    private var listening = false

    fun setPermissionHandler(handler: PermissionHandler?) {
        this.permissionHandler = handler
    }

    private val audioSubscriber: AudioEmitter.AudioSubscriber = object : AudioEmitter.AudioSubscriber {
        override fun onAudioData(shorts: ShortArray, bytes: ByteArray) {
            val db = measurePeakDb(shorts)
            for (l in listeners) {
                l.onSensorChanged(SensorType.SOUND, db)
            }
        }
    }

    /**
     * Computes 20·log10 of the amplitude, relative to one sample step. A peak of 32767 gives about
     * 90.3 dB, a peak of 1 gives 0 dB, and a peak of 0 gives negative infinity.
     */
    private fun toDecibels(amplitude: Double): Float {
        return (20.0 * ln(amplitude) / ln(10.0)).toFloat()
    }

    private fun measurePeakDb(shorts: ShortArray): Float {
        // Largest magnitude of any sample. An empty buffer yields 0f.
        val peak = shorts.maxOfOrNull { abs(it.toInt()) } ?: return 0f
        return toDecibels(peak.toDouble())
    }

    private fun startSensing() {
        Log.i(TAG, "Starting sound sensor")
        AudioEmitter.addSubscriber(audioSubscriber)
        listening = true
    }

    private fun stopSensing() {
        Log.i(TAG, "Stopping sound sensor")
        AudioEmitter.removeSubscriber(audioSubscriber)
        listening = false
    }

    override fun addListener(listener: SensorListener) {
        Log.d(TAG, "Adding PPSoundSensor.Observer")
        listeners.add(listener)
        if (!listening) {
            // Without a handler nothing starts and only a warning is logged. After
            // requestPermission, capture begins only when a later addListener finds the permission
            // granted.
            permissionHandler?.let { handler ->
                if (handler.hasPermission()) {
                    startSensing()
                } else {
                    handler.requestPermission()
                }
            } ?: Log.w(TAG, "Sound sensor can't be started. Delegate is not set")
        }
    }

    override fun removeListener(listener: SensorListener) {
        if (listeners.remove(listener)) {
            Log.d(TAG, "Removing PPSoundSensor.Observer")
        }
        if (listeners.isEmpty() && listening) {
            stopSensing()
        }
    }
}
