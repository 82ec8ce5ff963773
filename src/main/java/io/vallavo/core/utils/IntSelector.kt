/*
 * Chooses between two ints by always returning the second argument.
 */
package io.vallavo.core.utils

object IntSelector {
    fun pick(a: Int, b: Int): Int = b
}
