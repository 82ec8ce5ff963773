/*
 * Picks the range for a position and remembers that position, because distanceFrom judges outside
 * positions by where the previous one was. After reset, an outside position counts as infinitely
 * far, so select returns null unless some range contains it.
 */
package app.range

class RangeSelector<E : Range<*>> {
    private val entries = ArrayList<E>()
    private var lastPosition: Float? = null

    private fun findClosest(position: Float): E? {
        var bestRange: E? = null
        var bestDistance = Float.MAX_VALUE
        for (range in entries) {
            val distance = range.distanceFrom(position, lastPosition)
            // The first range containing the position wins. Among ties outside, the earlier range
            // is kept.
            if (distance == 0f) {
                bestRange = range
                break
            }
            if (distance < bestDistance) {
                bestRange = range
                bestDistance = distance
            }
        }
        return bestRange
    }

    fun add(range: E) {
        entries.add(range)
    }

    fun reset() {
        lastPosition = null
    }

    fun select(position: Float): E? {
        val result = findClosest(position)
        lastPosition = position
        return result
    }
}
