/*
 * Passes a bound number into a response group whenever it differs from the last number passed on.
 * Each fire reads the provider, compares the value with lastValue and calls update; reset sets
 * lastValue back to NaN and resets the group's selection. subscribe is empty, and fire never
 * notifies the observer.
 */
package app.trigger.state

import app.binding.Bindable
import app.binding.ChangeObservable
import app.expression.ast.TriggerObserver
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.range.ResponseGroup
import app.scene.player.EngineHandle
import io.vallavo.core.utils.ValueHolder

class ChainTrigger(
    ctx: TriggerObserver,
    numberProvider: Bindable<Float>,
    private val responses: ResponseGroup,
    observingTargets: List<ChangeObservable>,
) : ObservingTrigger(TriggerType.CHAIN, ctx, observingTargets) {

    private val valueProvider = ValueHolder(numberProvider)

    /**
     * Starts as NaN, which compares unequal to every float, so the first fire after construction
     * or reset always pushes the value.
     */
    private var lastValue = Float.NaN

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectProperties(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.setContext(context)
    }

    override fun reset() {
        // Re-arms the first update and resets the group's range selection.
        lastValue = Float.NaN
        responses.resetSelection()
    }

    override fun fire(timestamp: Long) {
        // With no provider, fire returns early and lastValue is left as it was.
        val provider = valueProvider.value ?: return
        val current = provider.value
        // With lastValue 2.0, a current of 2.0 does nothing, while 3.5 calls update(3.5,
        // timestamp) and stores 3.5, so a steady value is pushed only once.
        if (current != lastValue) {
            responses.update(current, timestamp)
            lastValue = current
        }
    }
}
