/*
 * Runs its responses when a bound number enters a range, once per entry rather than on every fire
 * inside it. inRange records whether the last value read passed the predicate. fire executes only
 * on a change from outside to inside, and any value outside the range re-arms it.
 */
package app.trigger.state

import app.binding.Bindable
import app.binding.ChangeObservable
import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.predicate.FloatPredicate
import app.scene.player.EngineHandle
import io.vallavo.core.utils.ValueHolder

class RangeTrigger(
    ctx: TriggerObserver,
    numberProvider: Bindable<Float>,
    private val range: FloatPredicate,
    private val responses: ResponseList,
    observingTargets: List<ChangeObservable>,
) : ObservingTrigger(TriggerType.RANGE, ctx, observingTargets) {

    private var inRange = false

    private val valueProvider = ValueHolder(numberProvider)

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

    /**
     * After reset, a value that is already inside the range fires again on the next fire.
     */
    override fun reset() {
        inRange = false
    }

    override fun fire(timestamp: Long) {
        // With no provider, fire returns early and inRange keeps its value.
        val provider = valueProvider.value ?: return
        val current = provider.value
        // With a predicate accepting 0 to 10, the values 5, 7, 12 and 3 fire on 5, skip 7, re-arm
        // on 12 and fire again on 3.
        if (range.test(current)) {
            if (!inRange) {
                ctx?.extendOrFireAt(timestamp)
                responses.execute(timestamp)
                inRange = true
            }
        } else {
            inRange = false
        }
    }
}
