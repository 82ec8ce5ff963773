package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType

class TouchUpBehavior(ctx: TriggerObserver, layer: Layer, responses: ResponseList) :
    GestureBase(TriggerType.TOUCH_UP, ctx, layer, responses) {
    private enum class TouchState {
        /** Waiting for the target pointer's DOWN. */
        NONE,

        /** Target pointer is currently down; waiting for its release. */
        TOUCHED,

        /** Gesture is dead — too many pointers or another pointer went down. */
        CANCELED,
    }

    private var fingerCount = 1
    private var touchState = TouchState.NONE

    fun setFingerCount(count: Int) {
        fingerCount = count
    }

    /**
     * Any DOWN after the target count is reached cancels the gesture. Any UP returns to NONE, so
     * the next touch starts fresh.
     */
    override fun handle(event: TouchTracker) {
        if (event.phase == TouchTracker.Phase.DOWN) {
            if (touchState == TouchState.NONE) {
                if (event.pointerCount == fingerCount) {
                    touchState = TouchState.TOUCHED
                } else if (event.pointerCount > fingerCount) {
                    touchState = TouchState.CANCELED
                }
            } else {
                touchState = TouchState.CANCELED
            }
        } else if (event.phase == TouchTracker.Phase.UP) {
            if (touchState == TouchState.TOUCHED) {
                // Fires only if exactly fingerCount pointers came down and none followed before
                // this UP.
                finish(event.timestamp)
            }
            touchState = TouchState.NONE
        }
    }

    override fun reset() {
        touchState = TouchState.NONE
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.TOUCH_UP
}
