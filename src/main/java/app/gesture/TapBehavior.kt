/*
 * Runs the responses through finish when TapDetector reports a completed tap on the layer, and
 * ignores canceled taps. setContext passes the engine's touch slop to the detector.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

class TapBehavior(ctx: TriggerObserver?, layer: Layer, responses: ResponseList) :
    GestureBase(TriggerType.TAP, ctx, layer, responses) {
    private val detector = TapDetector(TapListener())

    fun setFingerCount(count: Int) {
        detector.setFingerCount(count)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        // The detector scales this by eight and squares it, so a slop of 1 allows 8 units of
        // centroid travel.
        detector.setTouchSlop(context.engineContext.touchSlop)
    }

    override fun handle(event: TouchTracker) {
        detector.dispatch(event)
    }

    override fun reset() {
        detector.reset()
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.TAP

    private inner class TapListener : TapDetector.Listener {
        override fun onFire(time: Long) {
            finish(time)
        }

        override fun onCancel(time: Long) {
        }
    }
}
