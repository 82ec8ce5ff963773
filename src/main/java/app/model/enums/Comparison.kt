/*
 * Evaluates a comparison operator on two floats or two strings and reports whether the relation
 * holds; strings compare lexicographically.
 */
package app.model.enums

import kotlin.math.abs

/** Comparison operator for conditional branches */
enum class Comparison {
    GT,
    GTE,
    LT,
    LTE,
    EQ,
    NEQ,
    ;

    fun compareFloats(
        left: Float,
        right: Float,
    ): Boolean =
        when (this) {
            GT -> left > right
            GTE -> left >= right
            LT -> left < right
            LTE -> left <= right
            // Equality allows a 0.01 tolerance, so 1.005 and 1.0 count as equal, and NEQ is
            // exactly its negation.
            EQ -> abs(left - right) <= 0.01f
            NEQ -> abs(left - right) > 0.01f
        }

    fun compareStrings(
        left: String?,
        right: String?,
    ): Boolean {
        // A null on either side makes every operator, NEQ included, return false.
        if (left == null || right == null) return false
        return when (this) {
            GT -> left.compareTo(right) > 0
            GTE -> left.compareTo(right) >= 0
            LT -> left.compareTo(right) < 0
            LTE -> left.compareTo(right) <= 0
            EQ -> left == right
            NEQ -> left != right
        }
    }
}
