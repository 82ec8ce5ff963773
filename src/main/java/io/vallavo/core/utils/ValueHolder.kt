package io.vallavo.core.utils

/**
 * Holds a non-null reference.
 */
class ValueHolder<T : Any>(val value: T)
