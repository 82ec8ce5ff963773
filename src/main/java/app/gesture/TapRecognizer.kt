/*
 * Passes touch pressure to a ResponseGroup on every down and move, and marks the session fired
 * each time. Collecting change targets and setting the engine context are both handed to the same
 * response group, so the responses report their own properties and share this recognizer's
 * context.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.interaction.effect.SimpleResponse
import app.range.ResponseGroup
import app.scene.player.EngineHandle
import app.trigger2.LayerTrigger

class TapRecognizer internal constructor(
    ctx: TriggerObserver,
    layer: Layer,
    private val responses: ResponseGroup
) : LayerTrigger(TriggerType.FORCE_TOUCH, ctx, layer) {

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.forEachResponse { it.collectProperties(out) }
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        // The responses get the same engine handle that the superclass receives.
        responses.setContext(context)
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.TAP

    override fun handle(event: TouchTracker) {
        // Up and cancel are ignored, so responses keep the last pressure that was passed on.
        if (event.phase == TouchTracker.Phase.DOWN || event.phase == TouchTracker.Phase.MOVE) {
            currentSession?.markFired()
            responses.update(event.pressure, event.timestamp)
        }
    }

    override fun subscribe(callback: Function1<SimpleResponse, Unit>) {}

    override fun reset() {
    }
}
