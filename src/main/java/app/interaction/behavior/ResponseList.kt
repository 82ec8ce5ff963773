/*
 * Holds unconditional responses plus conditional lists and passes each call to both, unconditional
 * responses first. forEachResponse, collectProps and apply reach every response, including
 * conditional ones. onDragStart reaches conditional ones only when their condition holds. Only
 * onDragStart is open for subclasses to change.
 */
package app.interaction.behavior

import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.scene.player.EngineHandle

open class ResponseList {
    /**
     * Public and mutable, so responses can be added here without going through addResponse.
     */
    val responses: MutableList<Response> = ArrayList()
    private val conditionalLists = ArrayList<ConditionalResponseList>()

    fun addConditionalList(list: ConditionalResponseList) {
        conditionalLists.add(list)
    }

    fun addResponse(response: Response) {
        responses.add(response)
    }

    fun forEachResponse(action: (Response) -> Unit) {
        for (response in responses) {
            action(response)
        }
        for (list in conditionalLists) {
            list.forEachResponse(action)
        }
    }

    fun collectProps(props: MutableSet<ChangeTarget>) {
        for (response in responses) {
            response.collectProperties(props)
        }
        for (list in conditionalLists) {
            list.collectProps(props)
        }
    }

    fun apply(context: EngineHandle) {
        for (response in responses) {
            response.setContext(context)
        }
        for (list in conditionalLists) {
            list.apply(context)
        }
    }

    open fun onDragStart(tracker: ValueTracker) {
        for (response in responses) {
            response.onDragStart(tracker)
        }
        for (list in conditionalLists) {
            list.onDragStart(tracker)
        }
    }
}
