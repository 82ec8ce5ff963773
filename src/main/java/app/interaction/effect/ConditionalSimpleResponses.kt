/*
 * Groups simple responses behind one condition. Collecting dependencies and names and applying
 * context reach every response regardless of it, while execute runs the responses in insertion
 * order only when the condition is satisfied.
 */
package app.interaction.effect

import app.layer.ChangeTarget
import app.scene.player.EngineHandle
import ui.animation.condition.Condition

class ConditionalSimpleResponses(private val condition: Condition) {

    private val responses = mutableListOf<SimpleResponse>()

    fun addResponse(response: SimpleResponse) {
        responses.add(response)
    }

    fun forEachResponse(callback: (SimpleResponse) -> Unit) = responses.forEach(callback)

    fun collectDependencies(out: MutableSet<ChangeTarget>) =
        responses.forEach { it.collectProperties(out) }

    fun collectNames(out: MutableSet<String>) =
        responses.forEach { it.collectNames(out) }

    fun applyContext(context: EngineHandle) =
        responses.forEach { it.setContext(context) }

    fun execute(time: Long) {
        // Checked once per call, so either all responses in the group run or none do.
        if (!condition.isSatisfied()) return
        for (response in responses) response.execute(time)
    }
}
