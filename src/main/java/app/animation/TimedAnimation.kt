/*
 * Eases from a start value to an evaluated end value over a fixed duration. A startTime of -1
 * marks "not started", and then isDue returns false and interpolate throws. start records the
 * start value and time and evaluates the end, returning false when no number results; after that,
 * sample may be used. CircularAnimation reuses interpolate with its own end.
 */
package app.animation

import app.easing.Easing
import app.expression.ast.Expression
import app.expression.ast.NumberExpr
import app.layout.Timing

open class TimedAnimation(
    private val endValueSource: Expression,
    override val duration: Long,
    private val easing: Easing,
) : FloatTimer() {

    var startValue: Float = 0f
        private set

    protected var endValue: Float? = null
        private set

    private var startTime: Long = -1L

    /**
     * Constructor for literal values.
     */
    constructor(value: Float, duration: Long, easingFunc: Easing)
            : this(NumberExpr(value), duration, easingFunc)

    /**
     * Constructor for evaluated animations.
     */
    constructor(endValue: Expression, timing: Timing)
            : this(endValue, timing.duration, timing.easingFunc)

    override fun isDue(time: Long): Boolean {
        return startTime != -1L && time >= (startTime + duration)
    }

    override fun sample(time: Long): Float {
        return interpolate(startValue, endValue!!, time)
    }

    override fun start(startValue: Float, time: Long): Boolean {
        this.startValue = startValue
        startTime = time
        // The end is evaluated at start, not at construction, so an expression sees values that
        // hold when the animation begins.
        endValue = endValueSource.evaluateNumber()
        return endValue != null
    }

    protected fun interpolate(from: Float, to: Float, time: Long): Float {
        check(startTime != -1L) { "Animation not started" }

        val end = startTime + duration
        var result = from
        if (time >= end) {
            result = to
        } else if (time > startTime) {
            // For a start time of 0, duration 400 and time 100, alpha is 0.25; from 10 to 50 this
            // gives 10 + 40 × easing(0.25). A zero duration is caught by time >= end first.
            val alpha = (time - startTime).toFloat() / duration.toFloat()
            result = result + ((to - result) * easing.valueAt(alpha))
        }
        return result
    }
}
