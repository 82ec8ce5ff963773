/*
 * Recognizes a single-finger fling in one SwipeDirection. A one-pointer down records the start
 * point, and one-pointer moves update the end point. When the last pointer lifts, isFling checks
 * both the total displacement and the release velocity. If the check passes the gesture finishes;
 * otherwise it is released. A second pointer down, a lift that leaves pointers down, or any other
 * phase also releases the session.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.layout.Point2
import app.model.enums.PointerGesture
import app.model.enums.SwipeDirection
import app.model.enums.TriggerType

class FlingRecognizer internal constructor(
    ctx: TriggerObserver,
    layer: Layer,
    responses: ResponseList
) : GestureBase(TriggerType.FLING, ctx, layer, responses) {

    override val descriptor: PointerGesture
        get() = PointerGesture.FLING

    var direction: SwipeDirection
    private val startPoint: Point2
    private val endPoint: Point2

    /**
     * The point argument is the release velocity, and both tests must pass. For RIGHT with start x
     * 10 and end x 70, the displacement is 60 (at least 50); a velocity x of 120 (at least 100)
     * passes, while 80 fails.
     */
    private fun isFling(point: Point2): Boolean {
        return when (direction) {
            SwipeDirection.LEFT -> (endPoint.x - startPoint.x) <= -50.0f && point.x <= -100.0f

            SwipeDirection.RIGHT -> (endPoint.x - startPoint.x) >= 50.0f && point.x >= 100.0f

            SwipeDirection.UP -> (endPoint.y - startPoint.y) <= -50.0f && point.y <= -100.0f

            SwipeDirection.DOWN -> (endPoint.y - startPoint.y) >= 50.0f && point.y >= 100.0f
        }
    }

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> {
                if (event.pointerCount == 1) {
                    // The end point is set too, so a lift with no moves gives zero displacement.
                    startPoint.copyFrom(event.centroid!!)
                    endPoint.copyFrom(event.centroid!!)
                } else
                    currentSession?.onTriggerReleased(this, event.timestamp)
            }

            TouchTracker.Phase.UP -> {
                if (event.pointerCount == 0) {
                    if (isFling(event.velocity))
                        finish(event.timestamp)
                    else
                        currentSession?.onTriggerReleased(this, event.timestamp)
                } else
                    currentSession?.onTriggerReleased(this, event.timestamp)
            }

            TouchTracker.Phase.MOVE -> {
                // Moves with more than one pointer leave the end point unchanged.
                if (event.pointerCount == 1)
                    endPoint.copyFrom(event.centroid!!)
            }

            else -> currentSession?.onTriggerReleased(this, event.timestamp)
        }
    }

    /**
     * Nothing to clear, since the next one-pointer down overwrites both points.
     */
    override fun reset() {}

    init {
        // Direction defaults to RIGHT until a caller sets it.
        this.direction = SwipeDirection.RIGHT
        this.startPoint = Point2(0.0f, 0.0f)
        this.endPoint = Point2(0.0f, 0.0f)
    }
}
