/*
 * Holds keyframe responses plus conditional response lists and fans each operation out to them.
 * Every method visits the direct responses first and the conditional lists second, so context,
 * selection resets and updates reach all of them in the same order.
 */
package app.range

import app.interaction.effect.ConditionalResponses
import app.layer.ChangeTarget
import app.scene.player.EngineHandle

open class ResponseGroup(
    vararg responses: KeyframeResponse<*>
) {

    private val responses = mutableListOf<KeyframeResponse<*>>()
    private val conditionalResponses = mutableListOf<ConditionalResponses>()

    /**
     * Constructor arguments go through addResponse, the same path as responses added later.
     */
    init {
        for (response in responses) {
            addResponse(response)
        }
    }

    fun addConditional(conditionalSimpleResponseList: ConditionalResponses) {
        this.conditionalResponses.add(conditionalSimpleResponseList)
    }

    fun addResponse(response: KeyframeResponse<*>) {
        this.responses.add(response)
    }

    fun forEachResponse(callback: (KeyframeResponse<*>) -> Unit) {
        for (response in responses) {
            callback.invoke(response)
        }
        for (conditional in conditionalResponses) {
            // The callback also reaches the responses inside conditional lists, not only the
            // direct ones.
            conditional.forEachResponse(callback)
        }
    }

    fun collectProperties(out: MutableSet<ChangeTarget>) {
        for (response in responses) {
            response.collectProperties(out)
        }
        for (conditional in conditionalResponses) {
            // Conditional lists report their targets through collectDependencies rather than
            // collectProperties.
            conditional.collectDependencies(out)
        }
    }

    fun setContext(context: EngineHandle) {
        for (response in responses) {
            response.setContext(context)
        }
        for (conditional in conditionalResponses) {
            conditional.applyContext(context)
        }
    }

    /**
     * Resets each response's range selection. Entries and responses all stay registered.
     */
    fun resetSelection() {
        for (response in responses) {
            response.resetSelection()
        }
        for (conditional in conditionalResponses) {
            conditional.reset()
        }
    }

    open fun update(position: Float, time: Long) {
        for (response in responses) {
            // Each response's Boolean result is ignored, so a response whose ranges miss the
            // position simply does nothing this frame.
            response.update(position, time)
        }
        for (conditional in conditionalResponses) {
            conditional.update(position, time)
        }
    }
}
