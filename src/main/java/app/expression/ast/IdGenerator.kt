/*
 * Hands out increasing ids from one shared counter, starting at 1.
 */
package app.expression.ast

object IdGenerator {
    private var counter = 0

    private fun increment(): Int {
        return ++counter
    }

    fun next(): Int {
        return increment()
    }
}
