package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType

class TouchDownBehavior(ctx: TriggerObserver?, layer: Layer, responses: ResponseList) :
    GestureBase(TriggerType.TOUCH_DOWN, ctx, layer, responses) {
    private var fingerCount = 1

    fun setFingerCount(count: Int) {
        fingerCount = count
    }

    override fun handle(event: TouchTracker) {
        // Stateless. It fires on every DOWN that makes the count exactly fingerCount, and ignores
        // DOWNs that bring fewer or more pointers.
        if (event.phase == TouchTracker.Phase.DOWN && event.pointerCount == fingerCount) {
            finish(event.timestamp)
        }
    }

    override fun reset() {
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.TAP
}
