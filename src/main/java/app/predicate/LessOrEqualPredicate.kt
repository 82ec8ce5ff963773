/*
 * Matches values at or below upperBound. With bound 5, 5 passes.
 */
package app.predicate

class LessOrEqualPredicate (private val upperBound: Float) : FloatPredicate {

    override fun test(value: Float) = value <= upperBound

}
