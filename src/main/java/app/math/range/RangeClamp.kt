/*
 * Clamps floats to optional bounds, and obtain reuses one instance for each pair of bounds.
 */
package app.math.range

/** Clamps the value ranges. */
class RangeClamp(private val min: Float?, private val max: Float?) :
    FloatTransform {

    /** Clamps a float value to range. */
    override fun transform(value: Float): Float {
        return when {
            // A null bound is never checked, and min is tested before max.
            min != null && value < min -> min
            max != null && value > max -> max
            else -> value
        }
    }

    companion object {
        fun obtain(minValue: Float?, maxValue: Float?): RangeClamp {
            // The key joins the string forms of both bounds, e.g. a min of 0 and a null max give
            // "0.0 null".
            val key = "$minValue $maxValue"
            var instance = ClampCache.cache[key]
            if (instance == null) {
                instance = RangeClamp(minValue, maxValue)
                ClampCache.cache[key] = instance
            }
            return instance
        }
    }
}
