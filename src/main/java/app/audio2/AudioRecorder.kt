/*
 * Polls the microphone every 10 ms on a single scheduled thread. Each filled buffer of 16-bit
 * samples is converted into bytes, and both arrays go to one callback. start sizes the buffers
 * from the platform's minimum buffer size and must come before stop. stop shuts the scheduler down
 * and releases the AudioRecord. The sample and byte arrays are reused for every read.
 */
package app.audio2

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.audio.AudioRecordHelper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AudioRecorder(sampleRate: Int) {

    private val sampleRate = sampleRate
    private var audioRecord: AudioRecord? = null
    private var scheduler: ScheduledExecutorService? = null
    private var samples: ShortArray
    private var bytes: ByteArray

    init {
        samples = shortArrayOf()
        bytes = byteArrayOf()
    }

    /**
     * Writes each sample as two bytes, low byte first, so -2 (0xFFFE) becomes 0xFE then 0xFF. The
     * bytes array must be at least twice the length of samples.
     */
    private fun convertToBytes(samples: ShortArray, bytes: ByteArray) {
        for (i in samples.indices) {
            val s = samples[i].toInt()
            bytes[2 * i] = (s and 0xff).toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
        }
    }

    fun start(
        audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
        channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
        subscriber: (shorts: ShortArray, bytes: ByteArray) -> Unit
    ) {
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        samples = ShortArray(bufferSize)
        bytes = ByteArray(samples.size * 2)

        val source = MediaRecorder.AudioSource.MIC

        val record = AudioRecordHelper.createAudioRecord(source, audioFormat, sampleRate, channelConfig, samples.size)

        record.startRecording()
        audioRecord = record
        scheduler = Executors.newSingleThreadScheduledExecutor()
        // Runs at a fixed 10 ms rate with no initial delay. A single-thread executor never runs
        // two reads at once, so the shared arrays are not written concurrently.
        scheduler!!.scheduleAtFixedRate(
            {
                val read = AudioRecordHelper.read(audioRecord, samples, 0, true)
                if (read > 0) {
                    convertToBytes(samples, bytes)

                    subscriber(samples, bytes)
                }
            },
            0,
            10,
            TimeUnit.MILLISECONDS
        )
    }

    fun stop() {
        scheduler?.shutdown()
        scheduler = null
        audioRecord?.let {
            it.stop()
            it.release()
        }
        audioRecord = null
    }
}
