/*
 * Fires a response list when a text input's focus state becomes the expected value. The
 * constructor registers a listener on the layer, and each matching callback notifies the observer
 * first and then runs the inherited fire.
 */
package app.trigger.input

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.layer.TextInputElement
import app.model.enums.TriggerType
import app.trigger2.ResponseTrigger

class FocusTrigger(
    ctx: TriggerObserver?,
    layer: TextInputElement,
    expected: Boolean,
    responses: ResponseList,
) : ResponseTrigger(TriggerType.FOCUS, ctx, responses) {

    init {
        layer.addFocusStateListener(Listener(expected, ctx, this))
    }

    private class Listener(
        private val expected: Boolean,
        private val ctx: TriggerObserver?,
        private val owner: FocusTrigger,
    ) : TextInputElement.FocusStateListener {
        override fun onFocusState(layer: TextInputElement, active: Boolean, timestamp: Long) {
            // Only matching states count, so with expected true a callback reporting active false
            // is ignored.
            if (active == expected) {
                ctx?.extendOrFireAt(timestamp)
                owner.fire(timestamp)
            }
        }
    }
}
