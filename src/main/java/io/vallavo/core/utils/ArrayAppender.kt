package io.vallavo.core.utils

object ArrayAppender {
  fun <T> append(array: Array<T>, item: T) {
    array[array.size] = item
  }
}
