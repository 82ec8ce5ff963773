/*
 * Matches values inclusively between both bounds. Bounds 1..5 accept 1 and 5.
 */
package app.predicate

class BetweenPredicate(private val lowerBound: Float, private val upperBound: Float) : FloatPredicate {

    override fun test(value: Float) = value in lowerBound..upperBound

}
