/*
 * Schedules a scene transition after a delay and reports the target scene's id through
 * `collectNames`. The id of the posted message is stored on the transition as `resultIndex`.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.trigger.JumpMessage
import io.vallavo.core.model.SceneTransition
import io.vallavo.core.utils.Interpolations

class JumpEffect(
    private val jumpDef: SceneTransition,
    private val delay: Expression,
    updater: ResponseTracker?
) : SimpleResponse(null, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {}

    override fun collectNames(out: MutableSet<String>) {
        out.add(jumpDef.nextSceneId)
    }

    override fun execute(time: Long) {
        val delayMs = Interpolations.toMillis(delay, 0L)
        var transition = jumpDef
        var header = updater?.lastId

        // Only an attached tracker with an id gets a start callback. It records a start and end of
        // start + length, and only when the index is non-null.
        if (updater?.isAttached() == true && header != null) {
            val trackerId = header
            transition = jumpDef.withStartCallback({ index, start: Long, length: Long -> if (index != null) updater!!.recordLong(trackerId, index, delayMs, start, start + length) })
        }

        val scheduler = scheduler
        // Stays null when there is no scheduler, so the jump is not run.
        transition.resultIndex =
            if (scheduler != null)
                scheduler.post(JumpMessage(transition, true), null, delayMs)
            else
                null
    }
}
