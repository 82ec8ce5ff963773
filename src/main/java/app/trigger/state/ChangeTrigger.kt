/*
 * Runs a response list when an event detector reports an event. Each fire asks the detector and,
 * only on a positive result, notifies the observer and executes the responses. reset delegates to
 * the detector, so any state it keeps between fires is cleared there. The base class stores the
 * context before it is applied to the responses.
 */
package app.trigger.state

import app.binding.ChangeObservable
import app.binding.EventDetector
import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

class ChangeTrigger(
    ctx: TriggerObserver?,
    private val eventDetector: EventDetector,
    private val responses: ResponseList,
    observingTargets: List<ChangeObservable>,
) : ObservingTrigger(TriggerType.CHANGE, ctx, observingTargets) {

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    override fun reset() {
        eventDetector.reset()
    }

    /**
     * A false result from detect skips both the observer and the responses.
     */
    override fun fire(timestamp: Long) {
        if (eventDetector.detect()) {
            ctx?.extendOrFireAt(timestamp)
            responses.execute(timestamp)
        }
    }
}
