/*
 * Single-method predicate; as a fun interface it can be given as a lambda.
 */
package ui.animation.condition

fun interface Condition {
    fun isSatisfied(): Boolean
}
