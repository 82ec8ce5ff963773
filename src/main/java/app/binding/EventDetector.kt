/*
 * Pull-based change check: callers poll detect, and reset restarts the tracking.
 */
package app.binding

/** Decides, each time it is asked, whether an event happened since it was last asked. */
interface EventDetector {
    fun detect(): Boolean
    fun reset()
}
