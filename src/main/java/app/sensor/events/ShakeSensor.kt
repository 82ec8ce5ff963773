/*
 * Shake trigger built with a null observer. It forwards subscriptions, dependency collection and
 * the engine context to its ResponseList, but nothing in the class executes those responses
 * itself.
 */
package app.sensor.events

import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger2.Trigger

class ShakeSensor(private val responses: ResponseList) : Trigger(TriggerType.SHAKE, null) {
    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    public override fun reset() {
    }
}
