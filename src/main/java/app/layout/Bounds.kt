/*
 * Holds an optional range in which a null end means that side is unbounded; intersect narrows two
 * ranges and scale multiplies each present end.
 */
package app.layout

import kotlin.math.max
import kotlin.math.min

class Bounds(val lowerBound: Float?, val upperBound: Float?) {
    /**
     * Keeps the larger lower end and the smaller upper end, and a null end gives way to the other
     * side, so [1, null] with [null, 5] gives [1, 5].
     */
    fun intersect(other: Bounds): Bounds {
        return Bounds(
            lowerBound = maxNullable(lowerBound, other.lowerBound),
            upperBound = minNullable(upperBound, other.upperBound)
        )
    }

    private fun maxNullable(left: Float?, right: Float?): Float? {
        return when {
            left == null -> right
            right == null -> left
            else -> max(left, right)
        }
    }

    private fun minNullable(left: Float?, right: Float?): Float? {
        return when {
            left == null -> right
            right == null -> left
            else -> min(left, right)
        }
    }

    fun scale(factor: Float): Bounds {
        return Bounds(
            lowerBound = lowerBound?.times(factor),
            upperBound = upperBound?.times(factor)
        )
    }
}
