/*
 * Groups tick times into windows of at least 1000 ms, starting at the first tick ever seen.
 */
package io.vallavo.engine.util

/**
 * Counts ticks per second: once a second has passed since the window began, the listener gets the
 * count and the tick time, and a new window begins.
 */
class PerSecondCounter(private val listener: Listener) {
    private var windowStart = -1L
    private var count = 0

    fun tick(nowMs: Long) {
        if (windowStart < 0) windowStart = nowMs
        count++
        if (nowMs - windowStart >= 1000L) {
            listener.onSecondComplete(count, nowMs)
            count = 0
            windowStart = nowMs
        }
    }

    interface Listener {
        fun onSecondComplete(fps: Int, timestamp: Long)
    }
}
