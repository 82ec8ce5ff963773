/*
 * Appends an item to the end of the given mutable list through add.
 */
package io.vallavo.core.utils

object ArrayAppender {
  fun <T> append(array: MutableList<T>, item: T) {
    array.add(item)
  }
}
