/*
 * Connects a layer-bound mouse trigger to its response list, forwarding subscription, dependency
 * collection and engine context to that list. It declares no firing method, and reset is a no-op
 * because it keeps no state of its own.
 */
package app.trigger.mouse

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

abstract class MouseTrigger(
    type: TriggerType,
    ctx: TriggerObserver,
    layer: Layer,
    private val responses: ResponseList,
) : LayeredMouseTrigger(type, ctx, layer) {

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    /**
     * Dependencies are whatever the response list reports, added into the caller's set.
     */
    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        responses.applyContext(context)
    }

    override fun reset() {}
}
