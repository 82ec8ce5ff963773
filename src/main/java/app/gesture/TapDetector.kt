/*
 * Works as a three-state machine driven by dispatch. A DOWN that reaches fingerCount arms it and
 * records the centroid, and centroid travel beyond slop or a DOWN above fingerCount cancels it. A
 * released UP fires only if it is still armed. Every released UP, CANCEL phase or reset returns it
 * to NORMAL without notifying the listener.
 */
package app.gesture

import app.input.touch.TouchTracker
import app.layout.Point2

/**
 * Fires on release when exactly fingerCount pointers went down and the centroid stayed within
 * slop. An extra pointer cancels the tap.
 */
class TapDetector(private val listener: Listener) {
    private enum class State {
        NORMAL,
        READY_TO_FIRE,
        CANCELED,
    }

    private var state: State = State.NORMAL
    private val downPoint = Point2(0f, 0f)
    private var slopSquared = 64f
    private var fingerCount = 1

    fun dispatch(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.CANCEL -> {
                state = State.NORMAL
            }

            TouchTracker.Phase.DOWN -> {
                handleDown(event)
            }

            TouchTracker.Phase.MOVE -> {
                handleMove(event)
            }

            TouchTracker.Phase.UP -> {
                handleUp(event)
            }

            // Events without a phase are ignored.
            null -> {
            }
        }
    }

    private fun handleUp(event: TouchTracker) {
        if (event.isReleased) {
            if (state == State.READY_TO_FIRE) {
                listener.onFire(event.timestamp)
            }
            state = State.NORMAL
        }
    }

    private fun cancel(event: TouchTracker) {
        // Repeated cancels within one gesture notify the listener only once.
        if (state != State.CANCELED) {
            state = State.CANCELED
            listener.onCancel(event.timestamp)
        }
    }

    private fun handleDown(e: TouchTracker) {
        // A DOWN below fingerCount leaves the state unchanged.
        if (e.pointerCount == fingerCount) {
            state = State.READY_TO_FIRE
            downPoint.copyFrom(checkNotNull(e.centroid))
        } else if (e.pointerCount > fingerCount) {
            cancel(e)
        }
    }

    private fun handleMove(e: TouchTracker) {
        // Slop is checked only while exactly fingerCount pointers are down.
        if (state == State.READY_TO_FIRE
            && e.pointerCount == fingerCount
            && isBeyondSlop(e)
        ) {
            cancel(e)
        }
    }

    private fun isBeyondSlop(e: TouchTracker): Boolean {
        val c = e.centroid ?: return false
        val dx = downPoint.x - c.x
        val dy = downPoint.y - c.y
        return dx * dx + dy * dy > slopSquared
    }

    fun reset() {
        state = State.NORMAL
    }

    interface Listener {
        fun onFire(time: Long)
        fun onCancel(time: Long)
    }

    fun setTouchSlop(slop: Float) {
        // This equals (8 × slop)², so a slop of 1 gives 64, the same as the default.
        this.slopSquared = slop * 8f * 8f * slop
    }

    fun setFingerCount(number: Int) {
        this.fingerCount = number
    }
}
