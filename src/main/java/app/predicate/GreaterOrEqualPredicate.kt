/*
 * Matches values at or above lowerBound. With bound 2, 2 passes.
 */
package app.predicate

class GreaterOrEqualPredicate (private val lowerBound: Float) : FloatPredicate {

    override fun test(value: Float) = value >= lowerBound

}
