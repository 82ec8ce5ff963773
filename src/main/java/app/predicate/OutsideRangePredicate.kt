/*
 * Matches values at or beyond either bound. Bounds 1..5 accept 1, 5, 0.
 */
package app.predicate

class OutsideRangePredicate (private val lowerBound: Float, private val upperBound: Float) : FloatPredicate {

    override fun test(value: Float) = value <= lowerBound || value >= upperBound

}
