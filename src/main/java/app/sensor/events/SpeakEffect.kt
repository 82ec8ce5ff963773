/*
 * Speech trigger that holds a SpanEdge event and a TranscriptMatcher, both public. It forwards
 * subscriptions, dependency collection and the engine context to its responses.
 */
package app.sensor.events

import app.expression.ast.TriggerObserver
import app.input.touch.TranscriptMatcher
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.SpanEdge
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger2.Trigger

class SpeakEffect(
    val event: SpanEdge,
    val matcher: TranscriptMatcher,
    private val responses: ResponseList,
    ctx: TriggerObserver
) : Trigger(TriggerType.SPEAK, ctx) {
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

    /**
     * The observer is extended or fired before the responses run, and both use the same timestamp.
     */
    fun dispatch(timestamp: Long) {
        ctx?.extendOrFireAt(timestamp)
        responses.execute(timestamp)
    }

    public override fun reset() {
    }
}
