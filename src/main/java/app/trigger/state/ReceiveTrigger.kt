/*
 * Reacts to messages. Callers test a message with matchesSource and on a match pass its payload to
 * receive, which may store the payload in an optional variable and then runs the responses. A
 * match needs the same message id and a channel compatible with the source, and reset does
 * nothing.
 */
package app.trigger.state

import app.expression.ast.TriggerObserver
import app.expression.ast.ValueConverter
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.MessageTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger2.Trigger
import app.variables.ColorVariable
import app.variables.NumberVariable
import app.variables.StringVariable
import app.variables.Variable

class ReceiveTrigger(
    ctx: TriggerObserver?,
    private val channel: MessageTarget,
    private val targetId: String?,
    private val messageId: String,
    private val target: Variable<*>?,
    private val responses: ResponseList,
) : Trigger(TriggerType.RECEIVE, ctx) {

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
     * OUTSIDE and COMPONENT are crossed: a message from OUTSIDE matches a trigger listening on
     * COMPONENT and the reverse, and both cases also need equal target ids, where null equals
     * null. CURRENT matches only CURRENT with equal ids. Any other source only needs the channel
     * to equal it, and target ids are ignored.
     */
    fun matchesSource(source: MessageTarget, messageId: String, sourceTargetId: String?): Boolean {
        if (messageId != this.messageId) return false
        return when (source) {
            MessageTarget.OUTSIDE -> channel == MessageTarget.COMPONENT && targetId == sourceTargetId
            MessageTarget.COMPONENT -> channel == MessageTarget.OUTSIDE && targetId == sourceTargetId
            MessageTarget.CURRENT -> channel == MessageTarget.CURRENT && targetId == sourceTargetId
            else -> channel == source
        }
    }

    /**
     * The payload is converted by the target's type. Strings are stored as they are, while numbers
     * (as Float) and colors are stored only when parsing yields non-null, so a failed parse leaves
     * the variable unchanged. A null payload, or a target of another type, skips the store, but
     * the observer and responses still run.
     */
    fun receive(timestamp: Long, rawValue: String?) {
        if (rawValue != null) {
            when (val t = target) {
                is StringVariable -> t.setValue(rawValue)
                is NumberVariable -> ValueConverter.parseNumber(rawValue)?.let { t.setValue(it.toFloat()) }
                is ColorVariable -> ValueConverter.parseColor(rawValue)?.let { t.setValue(it) }
            }
        }
        ctx?.extendOrFireAt(timestamp)
        responses.execute(timestamp)
    }

    override fun reset() {}

}
