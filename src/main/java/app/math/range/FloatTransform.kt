package app.math.range

/** Transforms a float value. */
interface FloatTransform {
    /** Transforms a float value. */
    fun transform(value: Float): Float
}
