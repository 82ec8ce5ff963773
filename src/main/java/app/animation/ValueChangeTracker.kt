/*
 * Applies a set of ValueLimits offsets on top of a start value captured when the first change
 * arrives. recompute adds every rawValue to that start, clamps the sum to the tightest min and max
 * of all changes and then applies the range. Removing a change folds its offset into the start, so
 * its effect stays while its limits are no longer enforced.
 */
package app.animation

import app.math.range.FloatTransform

class ValueChangeTracker(private val range: FloatTransform?) {

    private var startValue: Float? = null
    private val changes = mutableListOf<ValueLimits>()

    var currentValue: Float = 0f
        private set

    fun addChange(value: Float, change: ValueLimits): Boolean {
        if (!hasChanges()) {
            // The start is captured only for the first change; later values passed in are ignored.
            startValue = value
            currentValue = value
        }
        changes.add(change)
        return recompute()
    }

    fun reset() {
        startValue = null
        currentValue = 0f
        changes.clear()
    }

    fun hasChanges(): Boolean {
        return changes.isNotEmpty()
    }

    fun recompute(): Boolean {
        val start = startValue ?: return false
        var result = start
        // These act as no limit unless some change sets one.
        var min = -2.1474836E9f
        var max = 2.1474836E9f
        for (change in changes) {
            val minBound = change.minLimit
            val maxBound = change.maxLimit
            result += change.rawValue
            if (minBound != null) {
                min = Math.max(min, minBound)
            }
            if (maxBound != null) {
                max = Math.min(max, maxBound)
            }
        }
        // A start of 10 with changes +5 (max 12) and +3 gives 18, clamped to 12. If min exceeds
        // max, the result is max.
        result = Math.min(Math.max(result, min), max)
        if (range != null) {
            result = range.transform(result)
        }
        var hasChanged = false
        if (result != currentValue) {
            currentValue = result
            hasChanged = true
        }
        return hasChanged
    }

    fun removeChange(change: ValueLimits): Boolean {
        var hasChanged = false
        val index = changes.indexOf(change)
        if (index >= 0) {
            // A start of 10 and a removed change of +5 with max 12 gives a new start of 12;
            // recompute then works from 12 with the remaining changes.
            startValue = startValue!! + change.rawValue
            val max = change.maxLimit
            if (max != null) {
                startValue = Math.min(startValue!!, max)
            }
            val min = change.minLimit
            if (min != null) {
                startValue = Math.max(startValue!!, min)
            }
            changes.removeAt(index)
            hasChanged = hasChanged or recompute()
        }
        return hasChanged
    }
}
