/*
 * Adds an eased amount on top of a value rather than moving toward a target. start evaluates the
 * increment once, and getValueAt returns how much of it has been reached, from 0 at the start time
 * to the whole increment at start plus duration. It returns 0 before start or when the expression
 * gives no number.
 */
package app.animation

import app.easing.Easing
import app.expression.ast.Expression

class IncrementAnimation(
    private val increment: Expression,
    override val duration: Long,
    private val easing: Easing,
) : Timeline() {

    private var startTime: Long? = null
    private var endValue: Float? = null

    override fun isDue(time: Long): Boolean {
        val startTime = startTime ?: return false
        return time >= (startTime + duration)
    }

    fun getValueAt(time: Long): Float {
        val startTime = startTime ?: return 0f
        val end = startTime + duration
        val endValue = endValue ?: return 0f
        var result = 0f
        if (time >= end) {
            result = endValue
        } else if (time > startTime) {
            // A start of 1000, duration 200 and time 1050 gives alpha 0.25, so the result is
            // endValue × easing(0.25). A duration of 0 never gets here because time >= end.
            var alpha = (time - startTime).toFloat() / duration
            result = endValue * easing.valueAt(alpha)
        }
        return result
    }

    fun start(time: Long): Boolean {
        this.startTime = time
        this.endValue = increment.evaluateNumber()
        return this.endValue != null
    }
}
