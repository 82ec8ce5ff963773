/*
 * Holds a text input layer and fires its responses on demand; it does no key matching itself, so
 * callers decide when fireReturnKey runs.
 */
package app.trigger.input

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.layer.TextInputElement
import app.model.enums.TriggerType
import app.trigger2.ResponseTrigger
import io.vallavo.core.utils.ValueHolder

class ReturnKeyTrigger(
    ctx: TriggerObserver?,
    layer: TextInputElement,
    responses: ResponseList,
) : ResponseTrigger(TriggerType.RETURN_KEY, ctx, responses) {

    private val layerHolder = ValueHolder(layer)

    val layer: TextInputElement get() = layerHolder.value

    /**
     * Notifies the observer before executing the responses, the same order the other input
     * triggers use.
     */
    fun fireReturnKey(timestamp: Long) {
        ctx?.extendOrFireAt(timestamp)
        fire(timestamp)
    }
}
