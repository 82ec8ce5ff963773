/*
 * Base for triggers whose behaviour is a single response list, forwarding subscription, dependency
 * collection and context to that list. fire executes the list but does not notify the observer, so
 * subclasses call ctx first.
 */
package app.trigger2

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

abstract class ResponseTrigger(
    type: TriggerType,
    ctx: TriggerObserver?,
    private val responses: ResponseList,
) : Trigger(type, ctx) {

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    /**
     * Stores the context in the base class before applying it to the responses.
     */
    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    fun fire(timestamp: Long) {
        responses.execute(timestamp)
    }

    override fun reset() {}

}
