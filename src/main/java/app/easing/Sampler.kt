/*
 * Stores values taken at a fixed time step from a start time and looks them up by time, snapping
 * to the nearest sample.
 */
package app.easing

import java.util.ArrayList

class Sampler<T>(private val start: Double, private val step: Double, v0: T) {
    private val samples: MutableList<T> = ArrayList()

    val duration: Double
        get() = step * (samples.size - 1)

    private fun index(time: Double): Int {
        // Uses Math.rint, so a time halfway between samples goes to the even index; for example,
        // 1.5 steps gives index 2.
        return Math.rint((time - start) / step).toInt()
    }

    operator fun get(time: Double): T {
        // Times before the start or past the end clamp to the first or last sample.
        return samples[Math.min(Math.max(index(time), 0), samples.size - 1)]
    }

    fun add(value: T) {
        samples.add(value)
    }

    init {
        samples.add(v0)
    }
}
