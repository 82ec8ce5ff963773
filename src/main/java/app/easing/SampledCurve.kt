/*
 * Turns a stepwise source into an easing curve by sampling it once, at construction, at a fixed
 * period. Lookups then interpolate linearly between stored samples, and progress is clamped to 0
 * and 1 at the ends. The total sampled time is stored in the inherited time field.
 */
package app.easing

import java.util.ArrayList
import kotlin.math.roundToInt

open class SampledCurve(generator: SampleSource, period: Long, maxDuration: Int) : Easing() {
    private val samples: MutableList<Float?> = ArrayList()

    override fun valueAt(progress: Float): Float {
        if (progress <= 0f) {
            return 0f
        } else if (progress >= 1f) {
            return 1f
        }
        // Linear interpolation between the two nearest samples
        val idx = progress * (samples.size - 1)
        // Floor and ceil pick the neighbouring samples; for 5 samples and progress 0.3, idx is
        // 1.2, so the result is 0.8 of sample 1 plus 0.2 of sample 2.
        val idx0 = Math.floor(idx.toDouble()).toFloat().roundToInt()
        val idx1 = Math.ceil(idx.toDouble()).toFloat().roundToInt()
        return if (idx0 == idx1) {
            samples[idx0]!!
        } else samples[idx0]!! * (idx1 - idx) + samples[idx1]!! * (idx - idx0)
    }

    override fun isFinite(): Boolean {
        return true
    }

    interface SampleSource {
        val isDone: Boolean
        fun sample(delta: Long): Float
    }

    /**
     * The samples list is declared above this block, so it already exists when the block runs.
     */
    init {
        // Samples the source until it is done; past maxDuration samples the curve ends on 1
        var count = 0
        var total: Long = 0
        while (!generator.isDone) {
            total += period
            // With period 16 and maxDuration 3 on a source that never finishes, three samples are
            // taken and a fourth iteration adds 1f, giving four samples and a total of 64.
            if (count++ >= maxDuration) {
                samples.add(1f)
                break
            }
            samples.add(generator.sample(period))
        }
        time = total
    }
}
