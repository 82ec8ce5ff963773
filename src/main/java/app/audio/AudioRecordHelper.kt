/*
 * Builds AudioRecord instances and reads PCM samples into a ShortArray, choosing by the running
 * API level between the builder and read-mode calls available from Android M and the older
 * constructor and read call. Both helpers keep no state; the caller owns the record, starts it and
 * releases it.
 */
package app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build

object AudioRecordHelper {
    fun createAudioRecord(
        audioSource: Int,
        audioFormat: Int,
        sampleRate: Int,
        channelConfig: Int,
        bufferSizeInBytes: Int
    ) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build()
                )
                .setBufferSizeInBytes(bufferSizeInBytes)
                .build()
        } else {
            // The legacy constructor takes sample rate before channel mask and encoding, unlike
            // this function's parameter order, so the arguments are reordered here.
            AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSizeInBytes
            )
        }

    /**
     * Returns the count of shorts read or a negative AudioRecord error code; a null record gives
     * 0, the same as reading nothing.
     */
    fun read(audioRecord: AudioRecord?, audioData: ShortArray, offsetInShorts: Int, blocking: Boolean): Int {
        if (audioRecord == null) {
            return 0
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioRecord.read(
                audioData,
                offsetInShorts,
                audioData.size,
                if (blocking) AudioRecord.READ_BLOCKING else AudioRecord.READ_NON_BLOCKING
            )
        } else {
            // Before M there is no read mode, so blocking has no effect on this branch.
            audioRecord.read(audioData, offsetInShorts, audioData.size)
        }
    }
}
