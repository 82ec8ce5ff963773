/*
 * Keeps released items in a deque used as a stack, so acquire returns the most recently released
 * item first and calls create only when none are free.
 */
package io.vallavo.engine.util

import java.util.ArrayDeque

/**
 * Reuses objects: acquire hands out a released item or a new one from create; release resets an
 * item and keeps it for the next acquire. Not thread-safe.
 */
abstract class ObjectPool<T : Any> {
    private val free = ArrayDeque<T>()

    abstract fun create(): T
    abstract fun reset(item: T)

    fun acquire(): T = free.pollFirst() ?: create()

    fun release(item: T) {
        reset(item)
        free.addFirst(item)
    }
}
