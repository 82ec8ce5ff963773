/*
 * Turns a HapticFeedback kind into a device vibration. On API 26 and later a VibrationEffect is
 * built: a one-shot with a duration and amplitude, or a waveform with per-step amplitudes. Older
 * devices get a plain timing pattern through vibrate(pattern, repeat). IMPACT_RIGID, IMPACT_SOFT
 * and NONE yield nothing on either path, and a null vibrator is skipped.
 */
package io.vallavo.engine.play

import android.annotation.TargetApi
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.model.enums.HapticFeedback

object VibrationHelper {
    /**
     * Timing arrays alternate off and on durations in milliseconds, starting with the delay before
     * the first pulse; all begin at 0 so the vibration starts at once.
     */
    private val normalPattern = longArrayOf(0L, 500L)

    private val selectionPattern = longArrayOf(0L, 50L)

    private val lightPattern = longArrayOf(0L, 65L)

    private val successPattern = longArrayOf(0L, 65L, 65L, 65L)

    private val warningPattern = longArrayOf(0L, 65L, 105L, 65L)

    private val errorPattern = longArrayOf(0L, 65L, 48L, 65L, 48L, 65L, 48L, 78L)

    /**
     * Each amplitude matches the timing at the same index, 0 meaning off and 255 full strength;
     * e.g. success plays 65 ms at 50, 65 ms off, then 65 ms at 100.
     */
    private val successAmplitudes = intArrayOf(0, 50, 0, 100)

    private val warningAmplitudes = intArrayOf(0, 100, 0, 255)

    private val errorAmplitudes = intArrayOf(0, 100, 0, 100, 0, 255, 0, 50)

    // Waveforms are played once: a repeat index of -1 disables repetition
    @TargetApi(Build.VERSION_CODES.O)
    private fun getVibrationEffect(type: HapticFeedback): VibrationEffect? {
        return when (type) {
            HapticFeedback.NORMAL -> VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)

            HapticFeedback.SELECTION_CHANGED -> VibrationEffect.createOneShot(50, 50)

            // One-shots take a duration in milliseconds and an amplitude; the three impact kinds
            // all last 65 ms and differ only in strength.
            HapticFeedback.IMPACT_LIGHT -> VibrationEffect.createOneShot(65, 50)

            HapticFeedback.IMPACT_MEDIUM -> VibrationEffect.createOneShot(65, 100)

            HapticFeedback.IMPACT_HEAVY -> VibrationEffect.createOneShot(65, 255)

            HapticFeedback.IMPACT_RIGID, HapticFeedback.IMPACT_SOFT, HapticFeedback.NONE -> null

            HapticFeedback.NOTIFICATION_SUCCESS -> VibrationEffect.createWaveform(
                successPattern,
                successAmplitudes,
                -1
            )

            HapticFeedback.NOTIFICATION_WARNING -> VibrationEffect.createWaveform(
                warningPattern,
                warningAmplitudes,
                -1
            )

            HapticFeedback.NOTIFICATION_ERROR -> VibrationEffect.createWaveform(
                errorPattern,
                errorAmplitudes,
                -1
            )
        }
    }

    private fun getVibrationPattern(type: HapticFeedback): LongArray? {
        return when (type) {
            HapticFeedback.NORMAL -> normalPattern
            HapticFeedback.SELECTION_CHANGED -> selectionPattern
            HapticFeedback.IMPACT_LIGHT -> lightPattern
            // Timing patterns carry no strength, so medium and heavy impacts fall back to the
            // light pattern.
            HapticFeedback.IMPACT_MEDIUM -> lightPattern
            HapticFeedback.IMPACT_HEAVY -> lightPattern
            HapticFeedback.IMPACT_RIGID, HapticFeedback.IMPACT_SOFT, HapticFeedback.NONE -> null
            HapticFeedback.NOTIFICATION_SUCCESS -> successPattern
            HapticFeedback.NOTIFICATION_WARNING -> warningPattern
            HapticFeedback.NOTIFICATION_ERROR -> errorPattern
        }
    }

    fun vibrate(vibrator: Vibrator?, type: HapticFeedback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getVibrationEffect(type)?.let {
                vibrator?.vibrate(it)
            }
        } else {
            getVibrationPattern(type)?.let {
                // Here too -1 plays the pattern once.
                vibrator?.vibrate(it, -1)
            }
        }
    }
}
