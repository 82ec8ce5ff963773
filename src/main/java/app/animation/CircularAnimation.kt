/*
 * Animates an angle toward an evaluated target and wraps each sample into the range from 0 to
 * period. start lets TimedAnimation capture the start value and time and evaluate the end, then
 * normalizes that end with GeometryUtils.normalizeDegrees and moves it by one period so the
 * interpolation travels in the requested direction. sample force-unwraps adjustedEnd, so it may
 * only be called after start has returned true.
 */
package app.animation

import app.easing.Easing
import app.expression.ast.Expression
import app.layout.Timing
import app.model.enums.RotationSense
import io.vallavo.core.utils.GeometryUtils

class CircularAnimation(
    endValue: Expression,
    duration: Long,
    easingFunc: Easing,
    private val period: Float,
    private val direction: RotationDirection,
) : TimedAnimation(endValue, duration, easingFunc) {

    private var adjustedEnd: Float? = null

    /**
     * Constructor for evaluated rotation animations.
     */
    constructor(endValue: Expression, timing: Timing, period: Float, direction: RotationDirection)
            : this(endValue, timing.duration, timing.easingFunc, period, direction)

    override fun sample(time: Long): Float {
        val lastValue = interpolate(startValue, adjustedEnd!!, time)
        var result = lastValue
        // With period 360, an interpolated 400 becomes 40 and -30 becomes 330; a value exactly
        // equal to period is left as is.
        while (result > period) {
            result -= period
        }
        while (result < 0f) {
            result += period
        }
        return result
    }

    override fun start(startValue: Float, time: Long): Boolean {
        if (!super.start(startValue, time)) return false

        var result = endValue ?: return false

        result = GeometryUtils.normalizeDegrees(result)
        // With a start of 350 and a normalized end of 10, INCREASE and NEAR both give 370, so the
        // angle runs 350 to 370 and sample shows 360 as 0 and 370 as 10.
        if (direction == RotationDirection.INCREASE && result < startValue) {
            result += period
        } else if (direction == RotationDirection.NEAR && (startValue - result) > (period / 2)) {
            result += period
        } else if (direction == RotationDirection.DECREASE && result > startValue || direction == RotationDirection.NEAR && (result - startValue) > (period / 2)) {
            result -= period
        }
        this.adjustedEnd = result

        return true
    }

    enum class RotationDirection {
        INCREASE,
        DECREASE,
        NEAR,
        ;

        companion object DirectionFactory {
            /**
             * Every RotationSense value maps to exactly one direction: CW to INCREASE, CCW to
             * DECREASE and BOTH to NEAR.
             */
            fun fromRotation(direction: RotationSense): RotationDirection {
                return when (direction) {
                    RotationSense.CW -> INCREASE
                    RotationSense.CCW -> DECREASE
                    RotationSense.BOTH -> NEAR
                }
            }
        }
    }
}
