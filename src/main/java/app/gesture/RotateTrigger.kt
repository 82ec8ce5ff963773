/*
 * Recognizes a two-pointer rotation by storing two pointer ids and writing the angle between those
 * pointers, with their centroid, into the gesture state. DOWN fills the slots and begins the drag
 * once a second distinct id is found. MOVE refreshes the angle and the drag while the second slot
 * is filled. UP ends the drag when either tracked pointer is gone, and CANCEL ends it when the
 * second slot was set. A value of -1 marks an empty slot, and angles are measured from the one
 * captured when the drag began.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.behavior.ResponseList
import app.interaction.behavior.RotateBehavior
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import io.vallavo.core.utils.GeometryUtils

/**
 * Recognizes two‑finger rotate gesture.
 */
class RotateTrigger(
    ctx: TriggerObserver,
    layer: Layer,
    responses: ResponseList
) : TouchGesture(TriggerType.ROTATE, ctx, layer, responses) {

    private var firstPointerId = -1
    private var secondPointerId = -1

    /**
     * initialAngle is set only at drag start, while currentAngle follows each update.
     */
    private var initialAngle = 0f
    private var currentAngle = 0f

    init {
        val a1 = state
        // angleChange is the main attribute, and the centroid values written by updateAngle serve
        // as the x and y axes.
        a1.mainAttributeName = "angleChange"
        a1.setAxisNames("currentX", "currentY")
    }

    private fun onCancel(s1: TouchTracker) {
        // A filled second slot means a drag was begun, so only then is it ended.
        if (secondPointerId != -1) {
            endDrag(s1.timestamp)
        }

        firstPointerId = -1
        secondPointerId = -1
    }

    private fun onPointerDown(s1: TouchTracker) {
        val d1 = s1.pointerCount
        if (d1 > 0) {
            var h1 = 0

            // Scans pointers in index order. The first id fills the first slot, and the first
            // different id fills the second, which sets the initial angle and begins the
            // gesture. The scan stops once both slots are filled.
            while (true) {
                val i1 = h1 + 1
                val n1 = s1.getPointerId(h1)

                if (firstPointerId == -1) {
                    firstPointerId = n1
                } else {
                    if (secondPointerId != -1) {
                        break
                    }

                    if (n1 != firstPointerId) {
                        secondPointerId = n1
                        // The angle and centroid are written before beginDrag, so the drag starts
                        // with its initial values already in the state.
                        updateAngle(s1, true)
                        beginDrag(s1.timestamp)
                    }
                }

                if (i1 >= d1) {
                    break
                }
                h1 = i1
            }
        }
    }

    private fun onPointerMove(s1: TouchTracker) {
        if (secondPointerId != -1) {
            updateAngle(s1, false)
            updateDrag(s1.timestamp)
        }
    }

    private fun onPointerUp(tracker: TouchTracker) {
        // Lifting either tracked pointer ends the drag and clears both slots. A lone first pointer
        // is simply cleared.
        if (firstPointerId != -1 && secondPointerId != -1) {
            if (!tracker.hasPoint(firstPointerId) || !tracker.hasPoint(secondPointerId)) {
                endDrag(tracker.timestamp)
                firstPointerId = -1
                secondPointerId = -1
            }
        } else if (firstPointerId != -1 && !tracker.hasPoint(firstPointerId)) {
            firstPointerId = -1
        }
    }

    private fun updateAngle(tracker: TouchTracker, start: Boolean) {
        // Does nothing unless both slots are filled. The !! calls expect the tracker to hold both
        // points and a centroid.
        if (firstPointerId != -1 && secondPointerId != -1) {
            val point1 = tracker.getPoint(firstPointerId)
            val point2 = tracker.getPoint(secondPointerId)

            val valueTracker = state

            val angle = GeometryUtils.angleBetweenPoints(point1!!, point2!!)

            val centroid = tracker.centroid
            if (start) {
                initialAngle = angle
                valueTracker.putValue("initialAngle", angle)
                valueTracker.putValue("initialX", centroid!!.x)
                valueTracker.putValue("initialY", centroid.y)
            }

            currentAngle = angle
            valueTracker.putValue("currentAngle", angle)
            valueTracker.putValue("angleChange", GeometryUtils.angleDelta(initialAngle, currentAngle))
            valueTracker.putValue("currentX", centroid!!.x)
            valueTracker.putValue("currentY", centroid.y)
        }
    }

    /**
     * True only when the single response is an enabled RotateBehavior on this same layer. The
     * trigger optimizer checks this before merging.
     */
    fun isRotatable() = listeners.responses.size == 1 &&
            listeners.responses[0].let {
                (it is RotateBehavior && it.layer === layer && it.isEnabled())
            }

    /**
     * Clears both slots without calling endDrag.
     */
    override fun reset() {
        firstPointerId = -1
        secondPointerId = -1
    }

    override val descriptor get() = PointerGesture.ROTATE

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> onPointerDown(event)
            TouchTracker.Phase.UP -> onPointerUp(event)
            TouchTracker.Phase.MOVE -> onPointerMove(event)
            TouchTracker.Phase.CANCEL -> onCancel(event)
            else -> {}
        }
    }
}
