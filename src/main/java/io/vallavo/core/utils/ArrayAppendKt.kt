package io.vallavo.core.utils

fun<T> Array<T>.append(item: T) {
  this[this.size] = item
}
