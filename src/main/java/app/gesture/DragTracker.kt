/*
 * Decides when a touch becomes a drag and reports the drag's start, moves and end to a Listener.
 * It records the centroid at touch-down, the latest centroid and the latest velocity, which
 * callers read through deltaOn, getVelocity and isMovingAlong. A touch with exactly minPointers
 * pointers either starts dragging at once, if shouldDrag agrees, or waits in ALL_DOWN until the
 * pointer moves far enough on an axis the lock allows. Extra pointers, or a partial lift, cancel
 * the drag until every pointer is up.
 */
package app.gesture

import app.input.touch.TouchTracker
import app.layout.Point2
import app.model.enums.Axis
import app.model.enums.Direction
import app.model.enums.PanDirection
import kotlin.math.abs

class DragTracker(private val listener: Listener?) {
    private var axisLock: PanDirection = PanDirection.FREE
    private var minPointers = 1
    private var state: TouchState = TouchState.NONE

    private val downPos: Point2 = Point2(0f, 0f)
    private val currentPos: Point2= Point2(0f, 0f)
    private val velocity: Point2 = Point2(0f, 0f)

    interface Listener {
        fun onDragStart(timestamp: Long, dx: Float, dy: Float)
        fun shouldDrag(timestamp: Long): Boolean

        fun onDragEnd(timestamp: Long)

        fun onDragMove(timestamp: Long)
    }

    private fun endDrag(timestamp: Long) {
        if (listener != null) {
            listener.onDragEnd(timestamp)
        }
    }

    private fun moveDrag(timestamp: Long) {
        if (listener != null) {
            listener.onDragMove(timestamp)
        }
    }

    private fun beginDrag(timestamp: Long) {
        if (listener != null) {
            listener.onDragStart(timestamp, currentPos.x - downPos.x, currentPos.y - downPos.y)
        }
    }

    // Dragging starts once the pointer moved more than 10 units along an axis that is not locked out
    private fun isDirectionLocked(): Boolean {
        // With VERTICAL only dy is tested, with HORIZONTAL only dx, and with FREE either one.
        // Example: HORIZONTAL, dx = 4, dy = 20 gives false.
        if (axisLock != PanDirection.VERTICAL) {
            val dx = currentPos.x - downPos.x
            if (abs(dx) > 10f) return true
        }
        if (axisLock != PanDirection.HORIZONTAL) {
            val dy = currentPos.y - downPos.y
            return abs(dy) > 10f
        }
        return false
    }

    /**
     * Displacement since touch-down on one axis, positive when the current centroid has the larger
     * coordinate.
     */
    fun deltaOn(axis: Axis): Float {
        val position = currentPos.getCoordinate(axis)
        val position2 = downPos.getCoordinate(axis)
        return position - position2
    }

    fun getVelocity(axis: Axis): Float {
        return velocity.getCoordinate(axis)
    }

    /**
     * Passes the touch-down and current coordinates to Direction.exceeds, in that order.
     */
    fun isMovingAlong(dir: Direction, axis: Axis): Boolean {
        return dir.exceeds(
            downPos.getCoordinate(axis),
            currentPos.getCoordinate(axis)
        )
    }

    fun onEvent(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> handleDown(event)

            TouchTracker.Phase.MOVE -> handleMove(event)

            TouchTracker.Phase.UP -> handleUp(event)

            TouchTracker.Phase.CANCEL -> handleCancel(event)

            else -> {}
        }
    }

    private fun handleDown(event: TouchTracker) {
        // The centroid must be non-null on DOWN, or the !! throws. A listener that declines
        // shouldDrag leaves the decision to the movement threshold in handleMove.
        if (state == TouchState.NONE && (event.pointerCount == minPointers)) {
            downPos.copyFrom(event.centroid!!)
            if (listener != null && listener.shouldDrag(event.timestamp)) {
                state = TouchState.DRAGGING
                beginDrag(event.timestamp)
            } else {
                state = TouchState.ALL_DOWN
            }
        } else if (event.pointerCount > minPointers) {
            if (state == TouchState.DRAGGING) endDrag(event.timestamp)
            state = TouchState.CANCELED
        }
    }

    private fun handleMove(event: TouchTracker) {
        // Position and velocity are updated on every move in any state, so the queries stay
        // current even before a drag starts.
        currentPos.copyFrom(event.centroid!!)
        velocity.copyFrom(event.velocity)
        if (state == TouchState.ALL_DOWN && isDirectionLocked()) {
            state = TouchState.DRAGGING
            beginDrag(event.timestamp)
        }

        // This also fires on the same move that started the drag, right after onDragStart.
        if (state == TouchState.DRAGGING) moveDrag(event.timestamp)
    }

    private fun handleUp(event: TouchTracker) {
        // Velocity is stored before onDragEnd, so a listener can read the release velocity there.
        velocity.copyFrom(event.velocity)
        if (state == TouchState.DRAGGING) endDrag(event.timestamp)

        // Example: with minPointers = 1, one finger lifting off a two-finger touch leaves
        // pointerCount 1, so the state becomes CANCELED. Only the last lift returns it to NONE.
        state = if (event.pointerCount == 0) TouchState.NONE else TouchState.CANCELED
    }

    private fun handleCancel(event: TouchTracker) {
        if (state == TouchState.DRAGGING) endDrag(event.timestamp)

        state = TouchState.NONE
    }

    /**
     * Clears only the state and sends no onDragEnd, even if a drag was active.
     */
    fun reset() {
        state = TouchState.NONE
    }

    fun setAxisLock(axis: PanDirection) {
        axisLock = axis
    }

    fun setMinPointers(minPointers: Int) {
        this.minPointers = minPointers
    }

    /**
     * NONE is idle, ALL_DOWN is waiting for the threshold, DRAGGING sends callbacks, and CANCELED
     * ignores input until all pointers are up.
     */
    private enum class TouchState {
        NONE,
        ALL_DOWN,
        DRAGGING,
        CANCELED
    }
}
