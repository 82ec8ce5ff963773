/*
 * Base for timed items: a fixed duration plus a time-based due check.
 */
package app.animation

abstract class Timeline {
    abstract val duration: Long
    abstract fun isDue(time: Long): Boolean
}
