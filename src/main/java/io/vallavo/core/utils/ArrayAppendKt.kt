/*
 * Extension that appends an item to the end of a mutable list.
 */
package io.vallavo.core.utils

fun<T> MutableList<T>.append(item: T) {
  add(item)
}
