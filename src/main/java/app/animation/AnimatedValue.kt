package app.animation

import app.math.range.FloatTransform
import io.vallavo.core.utils.DeferredSet

/**
 * value is always range(baseValue + offset + delta).
 */
class AnimatedValue(initial: Float, private val range: FloatTransform?) {
    var value: Float = initial // current value (base + offset + delta, with range applied)
        private set
    private var baseValue: Float = initial // sampled value from the active FloatTimer animation
    private var offset: Float = 0f // accumulated completed IncrementAnimation values
    private var delta: Float = 0f // sum of the running IncrementAnimation values

    private var currentAnimation: FloatTimer? = null
    private val pending = DeferredSet<IncrementAnimation>()

    private fun clearState() {
        offset = 0f
        delta = 0f
        pending.clear()
    }

    private fun applyCurrent(time: Long): Boolean {
        val animation = currentAnimation
        var hasChanged = false
        if (animation != null) {
            // Sample before dropping the timer, so its final frame is still applied.
            baseValue = animation.sample(time)
            if (animation.isDue(time)) {
                currentAnimation = null
            }
            // This reports activity, not a changed value; update() does the comparison.
            hasChanged = true
        }
        return hasChanged
    }

    private fun startPending(time: Long): Boolean {
        if (pending.isEmpty()) return false
        // Reset delta before accumulating pending animation contributions
        // delta is rebuilt from zero each frame. Finished increments move into offset, so their
        // contribution survives their removal.
        delta = 0f
        pending.forEachActive { animation ->
            val deltaValue = animation.getValueAt(time)
            if (animation.isDue(time)) {
                offset += deltaValue
                pending.remove(animation)
            } else {
                delta += deltaValue
            }
        }
        pending.compact()
        return true
    }

    // API

    val isActive: Boolean
        get() = currentAnimation != null || !pending.isEmpty()

    /**
     * Advance all active animations and update the current [value].
     *
     * @return true if value is changed
     */
    fun update(time: Long): Boolean {
        val hasCurrent = applyCurrent(time)
        val hasPending = startPending(time)
        if (hasCurrent || hasPending) {
            var result = baseValue + offset + delta
            if (range != null) {
                result = range.transform(result)
            }
            if (result != value) {
                value = result
                return true
            }
        }
        return false
    }

    fun setValueImmediate(v: Float) {
        value = v
        baseValue = v
        currentAnimation = null
        clearState()
    }

    /**
     * Entry point --- handles animation state transitions; internally calls [update].
     *
     * @return true if value is changed
     */
    fun play(animation: Timeline, time: Long): Boolean {
        var hasChanged = false
        var hasUpdated = false
        if (animation is FloatTimer) {
            // Bring value up to date first, so the new timer starts from the value at this time.
            hasUpdated = update(time)

            val isOK = animation.start(this.value, time)
            // A refused timer leaves the running animation and pending increments untouched.
            if (!isOK) return false

            // A new timer discards accumulated increments and any still pending.
            clearState()
            currentAnimation = animation
        } else if (animation is IncrementAnimation) {
            val startOK = animation.start(time)
            if (!startOK) return false

            pending.add(animation)
        }
        val duration = animation.duration
        // A zero or negative duration takes effect within this call. Otherwise the first change
        // appears on a later update().
        if (duration <= 0) {
            hasChanged = update(time) || hasUpdated
        } else {
            hasChanged = hasUpdated
        }
        return hasChanged
    }
}
