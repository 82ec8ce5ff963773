/*
 * Base for responses whose work is a message posted to the scheduler after an evaluated delay.
 * Subclasses supply the message through createAction, and execute adds the delay, the optional
 * repeat and a timing callback.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.RepeatSpec
import app.trigger.Message2
import io.vallavo.core.utils.Interpolations

abstract class DelayedResponse(
    layer: Layer?,
    private val delay: Expression,
    tracker: ResponseTracker?
) : SimpleResponse(layer, tracker) {

    private var repeat: RepeatSpec? = null

    override fun execute(time: Long) {
        // A null action from the subclass ends the execution, so nothing is posted.
        val action = createAction(time)?: return
        val delayMs = Interpolations.toMillis(delay, 0L)
        val updater = updater
        val id = updater?.lastId
        // Timing is recorded only while the tracker is attached and has a last id; the recorded
        // end is the post time plus the action's duration.
        val callback = if (updater?.isAttached() == true && id != null){
            { t: Long, i: Int -> this.updater!!.recordLong(id, i, delayMs, t, t + action.durationMs) }
        } else {
            null
        }
        // Without a scheduler the action is never posted.
        scheduler?.post(action, repeat, delayMs, callback)
    }

    fun setRepeat(repeat: RepeatSpec?) {
        this.repeat = repeat
    }

    /**
     * Contributes no change targets; layer-bound subclasses such as the text response override
     * this.
     */
    override fun collectProperties(out: MutableSet<ChangeTarget>) {
    }

    abstract fun createAction(time: Long): Message2?
}
