/*
 * Base for ranges that pair a span of positions with a value at each end. Subclasses interpolate
 * between minValue and maxValue using fraction. RangeSelector compares ranges through
 * distanceFrom.
 */
package app.range

import kotlin.math.abs

abstract class Range<T : Any>(
    rangeStart: Float,
    rangeEnd: Float,
    start: T,
    end: T
) {
    private val min: Float
    private val max: Float

    val minValue: T
    val maxValue: T

    // Outside the range, a bound only counts when the last position was on its other side.
    fun distanceFrom(value: Float, lastValue: Float?): Float {
        return when {
            value in min..max -> 0f
            // For example, with range 0..10: last 8 and now 12 gives 2, but last 15 and now 12
            // gives Float.MAX_VALUE.
            lastValue != null && value > max && lastValue <= max -> abs(value - max)
            lastValue != null && value < min && lastValue >= min -> abs(value - min)
            else -> Float.MAX_VALUE
        }
    }

    fun fraction(value: Float): Float {
        return when {
            // With range 10..20, 15 maps to 0.5 and anything past 20 maps to 1. Equal bounds never
            // divide by zero, because one of the first two branches always matches.
            value <= min -> 0f
            value >= max -> 1f
            else -> (value - min) / (max - min)
        }
    }

    fun lerpInt(from: Int, to: Int, fraction: Float): Int {
        // Rounds half to even. For example, 0 to 5 at 0.5 gives 2.
        return from + Math.rint(((to - from) * fraction).toDouble()).toFloat().toInt()
    }

    fun lerpNullable(from: Float?, to: Float?, fraction: Float): Float? {
        return if (from != null && to != null) from + (to - from) * fraction else null
    }

    // Bounds are ordered so that min <= max; each value follows its bound.
    init {
        if (rangeStart > rangeEnd) {
            min = rangeEnd
            max = rangeStart
            minValue = end
            maxValue = start
        } else {
            min = rangeStart
            max = rangeEnd
            minValue = start
            maxValue = end
        }
    }
}
