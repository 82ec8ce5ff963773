/*
 * Eases from 0 up to 100 and back down to 0 within 660 time units, ignoring the start value. It
 * returns 0 before start, at the start time and from the end onward, and it is due only after the
 * end.
 */
package app.animation

class PingPongAnimation : FloatTimer() {
    override val duration: Long = 660
    private var startTime: Long? = null

    override fun isDue(time: Long): Boolean {
        val startTime = startTime ?: return false
        return time > startTime + duration
    }

    override fun sample(time: Long): Float {
        val startTime = startTime ?: return 0f
        if (time <= startTime || time >= startTime + duration) return 0f
        if (time < startTime + duration / 2) {
            val value = EasingCurves.CURVE.valueAt((time - startTime) / (duration / 2f))
            return 100f * value
        } else {
            // At time start+495, the second half has run 165 of its 330, so the curve at 0.5 gives
            // 100 × (1 − value).
            val value = EasingCurves.CURVE.valueAt((time - startTime - duration / 2) / (duration / 2f))
            return 100f * (1f - value)
        }
    }

    override fun start(startValue: Float, time: Long): Boolean {
        startTime = time
        return true
    }
}
