/*
 * Runs the unconditional responses first, then each condition-guarded group, all in insertion
 * order. The traversals for iteration, dependencies, names and context visit both collections in
 * that same order and ignore the groups' conditions.
 */
package app.interaction.effect

import app.layer.ChangeTarget
import app.scene.player.EngineHandle

/**
 * Holds simple responses together with condition-guarded groups of them and runs them together.
 */
open class ResponseList(vararg responses: SimpleResponse) {

    private val simpleResponses = mutableListOf<SimpleResponse>()
    private val conditionals = mutableListOf<ConditionalSimpleResponses>()

    init {
        // Constructor responses land in the unconditional list.
        responses.forEach { addResponse(it) }
    }

    fun addConditional(conditionalSimpleResponseList: ConditionalSimpleResponses) {
        conditionals.add(conditionalSimpleResponseList)
    }

    fun addResponse(response: SimpleResponse) {
        simpleResponses.add(response)
    }

    /**
     * Also visits responses inside conditional groups, whether or not their conditions currently
     * hold.
     */
    fun forEachResponse(callback: (SimpleResponse) -> Unit) {
        simpleResponses.forEach(callback)
        conditionals.forEach { it.forEachResponse(callback) }
    }

    fun collectDependencies(out: MutableSet<ChangeTarget>) {
        simpleResponses.forEach { it.collectProperties(out) }
        conditionals.forEach { it.collectDependencies(out) }
    }

    fun collectNames(out: MutableSet<String>) {
        simpleResponses.forEach { it.collectNames(out) }
        conditionals.forEach { it.collectNames(out) }
    }

    fun applyContext(context: EngineHandle) {
        simpleResponses.forEach { it.setContext(context) }
        conditionals.forEach { it.applyContext(context) }
    }

    open fun execute(time: Long) {
        for (response in simpleResponses) {
            response.execute(time)
        }
        // Each group checks its own condition inside its execute.
        for (c in conditionals) {
            c.execute(time)
        }
    }
}
