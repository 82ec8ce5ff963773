/*
 * Tags numeric values with a unit; toBaseValue sends only DEGREE values through one shared
 * AngleNormalizer and returns all others unchanged.
 */
package app.model.enums

import app.math.range.AngleNormalizer

/** Measure unit */
enum class MeasureUnit {
    NONE,
    PIXEL,
    DEGREE,
    PERCENT,
    TIME,
    PIXEL_PER_SEC,
    RADIAN_PER_SEC,
    DECIBELS,
    ;

    fun isAngle(): Boolean = this == DEGREE

    fun toBaseValue(value: Float): Float = if (this == DEGREE) converter.transform(value) else value

    companion object {
        private val converter = AngleNormalizer()
    }
}
