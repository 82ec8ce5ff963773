/*
 * Single boolean test on a float, implemented by the predicate classes.
 */
package app.predicate

interface FloatPredicate {

    fun test(value: Float): Boolean

}
