/*
 * Shares one 16 kHz microphone recorder among any number of subscribers. The first addSubscriber
 * creates and starts it, and every captured buffer is passed to each subscriber. Removing the last
 * subscriber stops the recorder and drops it. Subscribers get the same reused arrays each time,
 * holding 16-bit samples and their little-endian bytes.
 */
package app.audio2

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object AudioEmitter {

    private const val TAG = "f"

    interface AudioSubscriber {
        fun onAudioData(shorts: ShortArray, bytes: ByteArray)
    }

    /**
     * A copy-on-write list, so iterating it on the recorder's thread is not disturbed by an add or
     * remove happening at the same time.
     */
    private val subscribers: MutableList<AudioSubscriber> = CopyOnWriteArrayList<AudioSubscriber>()
    private var recorder: AudioRecorder? = null

    private fun notifySubscribers(shorts: ShortArray, bytes: ByteArray) {
        for (subscriber in subscribers) {
            subscriber.onAudioData(shorts, bytes)
        }
    }

    fun addSubscriber(subscriber: AudioSubscriber) {
        if (recorder == null) {
            val newRecorder = AudioRecorder(16000)
            Log.i(TAG, "audio emitter start")
            newRecorder.start(
                subscriber = { shorts, bytes -> notifySubscribers(shorts, bytes) }
            )
            recorder = newRecorder
        }
        Log.i(TAG, "start count=${subscribers.size}")
        subscribers.add(subscriber)
    }

    fun removeSubscriber(subscriber: AudioSubscriber) {
        subscribers.remove(subscriber)
        Log.i(TAG, "stop count=${subscribers.size}")

        if (subscribers.isEmpty()) {
            Log.i(TAG, "audio emitter stop")
            recorder?.stop()
            recorder = null
        }
    }
}
