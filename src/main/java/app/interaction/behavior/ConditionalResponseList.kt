/*
 * Groups responses behind one condition. Adding properties, setting the context and iterating
 * reach every response whether or not the condition holds. Drag start is gated by the condition.
 */
package app.interaction.behavior

import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.scene.player.EngineHandle
import ui.animation.condition.Condition

class ConditionalResponseList(private val condition: Condition) {
    private val responses = ArrayList<Response>()

    fun addResponse(response: Response) {
        responses.add(response)
    }

    fun forEachResponse(action: (Response) -> Unit) {
        for (response in responses) {
            action(response)
        }
    }

    fun collectProps(props: MutableSet<ChangeTarget>) {
        for (response in responses) {
            response.collectProperties(props)
        }
    }

    fun apply(context: EngineHandle) {
        for (response in responses) {
            response.setContext(context)
        }
    }

    fun onDragStart(tracker: ValueTracker) {
        // The condition is checked at each drag start, so a response can take part in one drag and
        // skip the next.
        if (condition.isSatisfied()) {
            for (response in responses) {
                response.onDragStart(tracker)
            }
        }
    }
}
