/*
 * Plays a precomputed Sampler back as a FloatTimer, converting millisecond clock times into
 * seconds since start.
 */
package app.easing

import app.animation.FloatTimer
import kotlin.math.ceil

open class SamplerAnimation(private val sampler: Sampler<Float>) : FloatTimer() {
    final override val duration: Long

    private var startTime: Long? = null

    override fun isDue(time: Long): Boolean {
        // start must run first to set startTime, or the !! throws.
        return time >= startTime!! + duration
    }

    override fun sample(time: Long): Float {
        val delta = time - startTime!!
        // The elapsed milliseconds become seconds before the lookup, because the sampler is
        // indexed in seconds.
        return sampler[delta / 1_000.0]
    }

    override fun start(startValue: Float, time: Long): Boolean {
        startTime = time
        return true
    }

    init {
        // The duration is rounded up to whole milliseconds; for example, 61 samples at 1/120
        // second span 0.5 seconds, giving 500.
        duration = ceil(sampler.duration * 1_000.0).toLong()
    }
}
