/*
 * An instant response with no layer. When execute runs, it posts a fresh ImmediateMessage to the
 * scheduler if one is set, and it reports no changed properties.
 */
package app.interaction.effect

import app.layer.ChangeTarget
import app.trigger.ImmediateMessage

class ResetEffect : SimpleResponse(null) {

    override fun execute(time: Long) {
        scheduler?.post(ImmediateMessage(), null, 0L)
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
    }
}
