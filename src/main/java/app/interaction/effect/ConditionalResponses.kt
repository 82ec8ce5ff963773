/*
 * Groups keyframe responses under one condition. Dependency collection, context and reset always
 * reach every response, but update forwards the value and time only while the condition holds.
 */
package app.interaction.effect

import app.layer.ChangeTarget
import app.range.KeyframeResponse
import app.scene.player.EngineHandle
import ui.animation.condition.Condition

class ConditionalResponses(private val condition: Condition) {

    private val responses = mutableListOf<KeyframeResponse<*>>()

    fun addResponse(response: KeyframeResponse<*>) {
        responses.add(response)
    }

    fun forEachResponse(callback: (KeyframeResponse<*>) -> Unit) = responses.forEach(callback)

    fun collectDependencies(out: MutableSet<ChangeTarget>) =
        responses.forEach { it.collectProperties(out) }

    fun applyContext(context: EngineHandle) =
        responses.forEach { it.setContext(context) }

    /**
     * Resets every response's range selection, whatever the condition.
     */
    fun reset() = responses.forEach { it.resetSelection() }

    fun update(value: Float, time: Long) {
        // The condition is read on each call, so a response skipped now still updates on a later
        // call once the condition becomes satisfied.
        if (!condition.isSatisfied()) return
        for (response in responses) response.update(value, time)
    }
}
